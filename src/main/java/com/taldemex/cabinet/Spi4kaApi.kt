/*
 * Wraps the cabinet server's JSON HTTP API as suspend functions. Each public method builds a path
 * and, where needed, a JSONObject body, then hands off to one of the verb helpers get, post, put,
 * patch or delete. Those helpers all meet in request, which runs the call on Dispatchers.IO
 * through withContext. raw opens a blocking HttpURLConnection against baseUrl, writes the body,
 * and returns the response text or throws. The object keeps no session, so every authenticated
 * method takes the bearer token as an argument, and login and registration send no Authorization
 * header.
 */
package com.taldemex.cabinet

import android.net.Uri
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton with no mutable state, so calls from any number of coroutines share nothing but the
 * constant base URL.
 */
internal object Spi4kaApi {
    /**
     * raw concatenates this with each path with no separator, so every path handed to the helpers
     * must begin with "/".
     */
    private const val baseUrl = "https://cabinet-api.example"

    /**
     * The token is null, so raw adds no Authorization header; the result is whatever request
     * yields for the login response.
     */
    suspend fun login(clientCode: String, password: String): JSONObject =
        post("/api/v1/cabinet/login", null, JSONObject().put("client_code", clientCode).put("password", password))

    /**
     * The empty token is treated like null by raw's isNullOrBlank check, so this GET also goes out
     * without an Authorization header.
     */
    suspend fun registrationCaptcha(): JSONObject = get("/api/v1/cabinet/register/captcha", "")

    /**
     * Unlike updateProfile, every value here is sent exactly as given, so a blank email or phone
     * reaches the server as an empty string rather than JSON null.
     */
    suspend fun register(
        phone: String,
        email: String,
        firstName: String,
        lastName: String,
        password: String,
        passwordConfirm: String,
        captchaToken: String,
        captchaAnswer: String,
    ): JSONObject =
        post(
            "/api/v1/cabinet/register",
            null,
            JSONObject()
                .put("phone", phone)
                .put("email", email)
                .put("first_name", firstName)
                .put("last_name", lastName)
                .put("password", password)
                .put("password_confirm", passwordConfirm)
                .put("captcha_token", captchaToken)
                .put("captcha_answer", captchaAnswer),
        )

    /**
     * Unauthenticated like register; only the email and the code are sent.
     */
    suspend fun verifyRegistration(email: String, code: String): JSONObject =
        post("/api/v1/cabinet/register/verify", null, JSONObject().put("email", email).put("code", code))

    suspend fun me(token: String): JSONObject = get("/api/v1/cabinet/me", token)

    suspend fun expenses(token: String): JSONObject = get("/api/v1/cabinet/expenses", token)

    /**
     * The only call that returns a JSONArray; it goes through getArray instead of request because
     * the response body is a top-level array.
     */
    suspend fun serviceTypes(token: String): JSONArray = getArray("/api/v1/cabinet/service-types", token)

    /**
     * Sends every field on each PATCH, so the caller must pass the current value of fields it does
     * not mean to change. ifBlank turns empty or whitespace-only strings into JSONObject.NULL, so
     * a phone of "  " is sent as "phone": null. full_name is always sent as given. A blank
     * company_profile_type becomes "company" instead of null. showcaseStyleJson goes out as a JSON
     * string value, not as a nested object.
     */
    suspend fun updateProfile(
        token: String,
        displayName: String,
        fullName: String,
        phone: String,
        email: String,
        displayNameColor: String,
        displayNameFont: String,
        companyName: String,
        companyNameColor: String,
        companyNameFont: String,
        companyProfileType: String,
        representedCompanyName: String,
        companyPosition: String,
        profileFrameColor: String,
        profileFrameStyle: String,
        showcaseColor: String,
        showcaseEffect: String,
        showcaseStyleJson: String,
    ): JSONObject = patch(
        "/api/v1/cabinet/profile",
        token,
        JSONObject()
            .put("display_name", displayName.ifBlank { JSONObject.NULL })
            .put("full_name", fullName)
            .put("phone", phone.ifBlank { JSONObject.NULL })
            .put("email", email.ifBlank { JSONObject.NULL })
            .put("display_name_color", displayNameColor.ifBlank { JSONObject.NULL })
            .put("display_name_font", displayNameFont.ifBlank { JSONObject.NULL })
            .put("company_name", companyName.ifBlank { JSONObject.NULL })
            .put("company_name_color", companyNameColor.ifBlank { JSONObject.NULL })
            .put("company_name_font", companyNameFont.ifBlank { JSONObject.NULL })
            .put("company_profile_type", companyProfileType.ifBlank { "company" })
            .put("represented_company_name", representedCompanyName.ifBlank { JSONObject.NULL })
            .put("company_position", companyPosition.ifBlank { JSONObject.NULL })
            .put("profile_frame_color", profileFrameColor.ifBlank { JSONObject.NULL })
            .put("profile_frame_style", profileFrameStyle.ifBlank { JSONObject.NULL })
            .put("showcase_color", showcaseColor.ifBlank { JSONObject.NULL })
            .put("showcase_effect", showcaseEffect.ifBlank { JSONObject.NULL })
            .put("showcase_style_json", showcaseStyleJson.ifBlank { JSONObject.NULL }),
    )

    /**
     * Builds the query string by hand, adding only the non-blank parameters. Uri.encode
     * percent-escapes reserved characters, so a category of "a&b" with an empty query yields
     * "/api/v1/cabinet/ad/feed?category=a%26b".
     */
    suspend fun adFeed(token: String, category: String? = null, query: String = ""): JSONObject {
        val params = mutableListOf<String>()
        if (!category.isNullOrBlank()) params.add("category=${Uri.encode(category)}")
        if (query.isNotBlank()) params.add("q=${Uri.encode(query)}")
        // When both filters are blank, the path carries no "?" at all.
        return get("/api/v1/cabinet/ad/feed${if (params.isEmpty()) "" else "?${params.joinToString("&")}"}", token)
    }

    suspend fun adChat(token: String): JSONObject = get("/api/v1/cabinet/ad/chat", token)

    suspend fun adChatSend(token: String, body: String): JSONObject =
        post("/api/v1/cabinet/ad/chat", token, JSONObject().put("body", body))

    /**
     * The numeric id is placed into the path, and delete sends no body.
     */
    suspend fun adChatDelete(token: String, messageId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/chat/$messageId", token)

    suspend fun adPolls(token: String): JSONObject = get("/api/v1/cabinet/ad/polls", token)

    /**
     * The options become a JSON array of strings in list order.
     */
    suspend fun createAdPoll(token: String, question: String, options: List<String>): JSONObject =
        post("/api/v1/cabinet/ad/polls", token, JSONObject().put("question", question).put("options", JSONArray(options)))

    suspend fun voteAdPoll(token: String, pollId: Int, optionId: Int): JSONObject =
        post("/api/v1/cabinet/ad/polls/$pollId/vote", token, JSONObject().put("option_id", optionId))

    suspend fun deleteAdPoll(token: String, pollId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/polls/$pollId", token)

    /**
     * Style fields are sent verbatim. Only contact_phone, address_text, map_query and
     * inline_target become JSON null when blank. The phone parameter is sent under the key
     * contact_phone. priceKrw and containerAlpha go out as JSON numbers.
     */
    suspend fun createAdPublication(
        token: String,
        title: String,
        category: String,
        priceKrw: Int,
        description: String,
        phone: String,
        addressText: String,
        mapQuery: String,
        titleEffect: String,
        categoryEffect: String,
        titleFont: String,
        descriptionFont: String,
        inlineFont: String,
        titleColor: String,
        categoryColor: String,
        descriptionColor: String,
        containerColor: String,
        containerAlpha: Int,
        containerEffect: String,
        inlineTarget: String,
        inlineEffect: String,
        inlineColor: String,
    ): JSONObject = post(
        "/api/v1/cabinet/ad/publications",
        token,
        JSONObject()
            .put("title", title)
            .put("category", category)
            .put("price_krw", priceKrw)
            .put("description", description)
            .put("contact_phone", phone.ifBlank { JSONObject.NULL })
            .put("address_text", addressText.ifBlank { JSONObject.NULL })
            .put("map_query", mapQuery.ifBlank { JSONObject.NULL })
            .put("title_effect", titleEffect)
            .put("category_effect", categoryEffect)
            .put("title_font", titleFont)
            .put("description_font", descriptionFont)
            .put("inline_font", inlineFont)
            .put("title_color", titleColor)
            .put("category_color", categoryColor)
            .put("description_color", descriptionColor)
            .put("container_color", containerColor)
            .put("container_alpha", containerAlpha)
            .put("container_effect", containerEffect)
            .put("inline_target", inlineTarget.ifBlank { JSONObject.NULL })
            .put("inline_effect", inlineEffect)
            .put("inline_color", inlineColor),
    )

    /**
     * Builds the same body as createAdPublication, but sends it as a PATCH to the publication's
     * own path. A key added to one of the two must be added to the other to keep them matching.
     */
    suspend fun updateAdPublication(
        token: String,
        publicationId: Int,
        title: String,
        category: String,
        priceKrw: Int,
        description: String,
        phone: String,
        addressText: String,
        mapQuery: String,
        titleEffect: String,
        categoryEffect: String,
        titleFont: String,
        descriptionFont: String,
        inlineFont: String,
        titleColor: String,
        categoryColor: String,
        descriptionColor: String,
        containerColor: String,
        containerAlpha: Int,
        containerEffect: String,
        inlineTarget: String,
        inlineEffect: String,
        inlineColor: String,
    ): JSONObject = patch(
        "/api/v1/cabinet/ad/publications/$publicationId",
        token,
        JSONObject()
            .put("title", title)
            .put("category", category)
            .put("price_krw", priceKrw)
            .put("description", description)
            .put("contact_phone", phone.ifBlank { JSONObject.NULL })
            .put("address_text", addressText.ifBlank { JSONObject.NULL })
            .put("map_query", mapQuery.ifBlank { JSONObject.NULL })
            .put("title_effect", titleEffect)
            .put("category_effect", categoryEffect)
            .put("title_font", titleFont)
            .put("description_font", descriptionFont)
            .put("inline_font", inlineFont)
            .put("title_color", titleColor)
            .put("category_color", categoryColor)
            .put("description_color", descriptionColor)
            .put("container_color", containerColor)
            .put("container_alpha", containerAlpha)
            .put("container_effect", containerEffect)
            .put("inline_target", inlineTarget.ifBlank { JSONObject.NULL })
            .put("inline_effect", inlineEffect)
            .put("inline_color", inlineColor),
    )

    suspend fun deleteAdPublication(token: String, publicationId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/publications/$publicationId", token)

    /**
     * Uses the same PATCH path as updateAdPublication, but the body holds only is_pinned.
     */
    suspend fun pinAdPublication(token: String, publicationId: Int, pinned: Boolean): JSONObject =
        patch("/api/v1/cabinet/ad/publications/$publicationId", token, JSONObject().put("is_pinned", pinned))

    /**
     * parent_comment_id is added only for a positive id. Null or 0 leaves the body as {"body":
     * ...}, which posts a top-level comment.
     */
    suspend fun adComment(token: String, publicationId: Int, body: String, parentCommentId: Int? = null): JSONObject =
        post(
            "/api/v1/cabinet/ad/publications/$publicationId/comments",
            token,
            JSONObject().put("body", body).also { payload ->
                if (parentCommentId != null && parentCommentId > 0) payload.put("parent_comment_id", parentCommentId)
            },
        )

    suspend fun updateAdComment(token: String, commentId: Int, body: String): JSONObject =
        patch("/api/v1/cabinet/ad/comments/$commentId", token, JSONObject().put("body", body))

    suspend fun deleteAdComment(token: String, commentId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/comments/$commentId", token)

    suspend fun adCommentReaction(token: String, commentId: Int, value: String): JSONObject =
        post("/api/v1/cabinet/ad/comments/$commentId/reaction", token, JSONObject().put("value", value))

    suspend fun adPostReaction(token: String, publicationId: Int, value: String): JSONObject =
        post("/api/v1/cabinet/ad/publications/$publicationId/reaction", token, JSONObject().put("value", value))

    suspend fun adPostRecommendation(token: String, publicationId: Int, value: String): JSONObject =
        post("/api/v1/cabinet/ad/publications/$publicationId/recommendation", token, JSONObject().put("value", value))

    suspend fun adRate(token: String, publicationId: Int, rating: Int): JSONObject =
        post("/api/v1/cabinet/ad/publications/$publicationId/rating", token, JSONObject().put("rating", rating))

    /**
     * The path is keyed by the rated client's id, not by a publication.
     */
    suspend fun adTrust(token: String, targetClientId: Int, ratingPercent: Int): JSONObject =
        post("/api/v1/cabinet/ad/profiles/$targetClientId/trust", token, JSONObject().put("rating_percent", ratingPercent))

    suspend fun adFriends(token: String): JSONObject = get("/api/v1/cabinet/ad/friends", token)

    /**
     * post always requires a body, so an empty JSONObject is passed. raw then still sets
     * Content-Type and writes "{}".
     */
    suspend fun addAdFriend(token: String, targetClientId: Int): JSONObject =
        post("/api/v1/cabinet/ad/friends/$targetClientId", token, JSONObject())

    suspend fun patchAdFriend(token: String, friendshipId: Int, status: String): JSONObject =
        patch("/api/v1/cabinet/ad/friends/$friendshipId", token, JSONObject().put("status", status))

    suspend fun deleteAdFriend(token: String, friendshipId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/friends/$friendshipId", token)

    suspend fun directThreads(token: String): JSONObject = get("/api/v1/cabinet/ad/messages/threads", token)

    suspend fun directMessages(token: String, targetClientId: Int): JSONObject =
        get("/api/v1/cabinet/ad/messages/$targetClientId", token)

    suspend fun sendDirectMessage(token: String, targetClientId: Int, body: String): JSONObject =
        post("/api/v1/cabinet/ad/messages/$targetClientId", token, JSONObject().put("body", body))

    suspend fun deleteDirectMessage(token: String, messageId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/messages/$messageId", token)

    /**
     * The platform string is used three times: in the path, in the body, and again as the label.
     */
    suspend fun saveSocialLink(token: String, platform: String, url: String): JSONObject =
        put("/api/v1/cabinet/ad/social-links/$platform", token, JSONObject().put("platform", platform).put("url", url).put("label", platform))

    suspend fun deleteSocialLink(token: String, platform: String): JSONObject =
        delete("/api/v1/cabinet/ad/social-links/$platform", token)

    suspend fun createShortLink(token: String, slug: String, targetUrl: String): JSONObject =
        post("/api/v1/cabinet/ad/short-links", token, JSONObject().put("slug", slug).put("target_url", targetUrl))

    suspend fun deleteShortLink(token: String, linkId: Int): JSONObject =
        delete("/api/v1/cabinet/ad/short-links/$linkId", token)

    suspend fun enableFinanceConsent(token: String): JSONObject =
        post("/api/v1/cabinet/finance-consent", token, JSONObject())

    /**
     * Calls request directly instead of delete, because delete sends no body and this DELETE must
     * carry the password.
     */
    suspend fun disableFinanceConsent(token: String, password: String): JSONObject =
        request("DELETE", "/api/v1/cabinet/finance-consent", token, JSONObject().put("password", password))

    /**
     * payload_text is always sent as an empty string.
     */
    suspend fun serviceRequest(token: String, serviceType: String, message: String): JSONObject =
        post(
            "/api/v1/cabinet/service-requests",
            token,
            JSONObject()
                .put("service_type", serviceType)
                .put("message", message)
                .put("payload_text", ""),
        )

    suspend fun deleteServiceRequest(token: String, requestId: Int): JSONObject =
        delete("/api/v1/cabinet/service-requests/$requestId", token)

    /**
     * The note is always sent empty.
     */
    suspend fun cinemaCode(token: String, code: String): JSONObject =
        post("/api/v1/cabinet/cinema-code", token, JSONObject().put("code", code).put("note", ""))

    suspend fun password(token: String, oldPassword: String, newPassword: String): JSONObject =
        post("/api/v1/cabinet/password", token, JSONObject().put("old_password", oldPassword).put("new_password", newPassword))

    suspend fun profileDeleteCaptcha(token: String): JSONObject =
        get("/api/v1/cabinet/profile/delete/captcha", token)

    suspend fun deleteProfile(
        token: String,
        password: String,
        confirmation: String,
        captchaToken: String,
        captchaAnswer: String,
    ): JSONObject =
        post(
            "/api/v1/cabinet/profile/delete",
            token,
            JSONObject()
                .put("password", password)
                .put("confirmation", confirmation)
                .put("captcha_token", captchaToken)
                .put("captcha_answer", captchaAnswer),
        )

    suspend fun expenseCategory(token: String, title: String, color: String): JSONObject =
        post("/api/v1/cabinet/expense-categories", token, JSONObject().put("name", title).put("color", color))

    /**
     * category_id is left out of the body when it is null or not positive.
     */
    suspend fun expenseEntry(token: String, categoryId: Int?, amount: Int, date: String, note: String): JSONObject =
        post(
            "/api/v1/cabinet/expenses",
            token,
            JSONObject().put("amount_krw", amount).put("spent_on", date).put("note", note).also { entry ->
                if (categoryId != null && categoryId > 0) {
                    entry.put("category_id", categoryId)
                }
            },
        )

    /**
     * Unlike expenseEntry, a null categoryId is sent as an explicit JSON null rather than left
     * out, and a 0 is sent as 0.
     */
    suspend fun updateExpenseEntry(
        token: String,
        entryId: Int,
        categoryId: Int?,
        amount: Int,
        date: String,
        note: String,
    ): JSONObject =
        patch(
            "/api/v1/cabinet/expenses/$entryId",
            token,
            JSONObject()
                .put("amount_krw", amount)
                .put("spent_on", date)
                .put("note", note)
                .put("category_id", categoryId ?: JSONObject.NULL),
        )

    suspend fun deleteExpenseEntry(token: String, entryId: Int): JSONObject =
        delete("/api/v1/cabinet/expenses/$entryId", token)

    suspend fun deleteExpenseCategory(token: String, categoryId: Int): JSONObject =
        delete("/api/v1/cabinet/expense-categories/$categoryId", token)

    /**
     * The target amount is an Int sent under target_krw.
     */
    suspend fun savingsGoal(token: String, title: String, target: Int, type: String, color: String): JSONObject =
        post(
            "/api/v1/cabinet/savings/goals",
            token,
            JSONObject().put("title", title).put("target_krw", target).put("goal_type", type).put("color", color),
        )

    suspend fun savingsEntry(token: String, goalId: Int, amount: Int, date: String, note: String): JSONObject =
        post(
            "/api/v1/cabinet/savings/entries",
            token,
            JSONObject().put("goal_id", goalId).put("amount_krw", amount).put("saved_on", date).put("note", note),
        )

    suspend fun shareCalendar(token: String, lookup: String): JSONObject =
        post("/api/v1/cabinet/expenses/share", token, JSONObject().put("lookup", lookup))

    suspend fun nfcWait(token: String): JSONObject =
        post("/api/v1/cabinet/expenses/nfc/wait", token, JSONObject())

    suspend fun playerQr(token: String, code: String): JSONObject =
        post("/api/v1/cabinet/player-qr/authorize", token, JSONObject().put("code", code))

    /**
     * The caller's settings object is nested under a single "settings" key rather than merged into
     * the top level.
     */
    suspend fun playerSettings(token: String, settings: JSONObject): JSONObject =
        patch("/api/v1/cabinet/player-settings", token, JSONObject().put("settings", settings))

    suspend fun vpnSecurityMode(token: String, securityMode: String): JSONObject =
        patch("/api/v1/cabinet/vpn/security-mode", token, JSONObject().put("security_mode", securityMode))

    /**
     * The only call that returns a String; the Spi4kaApiVpnConfigRequest block runs on the IO
     * dispatcher and its result is returned as is.
     */
    suspend fun vpnConfig(token: String): String = withContext(Dispatchers.IO, Spi4kaApiVpnConfigRequest(token))

    /**
     * A null body means raw sets neither Content-Type nor doOutput.
     */
    internal suspend fun get(path: String, token: String): JSONObject = request("GET", path, token, null)

    /**
     * Runs Spi4kaApiArrayRequest on the IO dispatcher; the path and token are handed over
     * unchanged.
     */
    internal suspend fun getArray(path: String, token: String): JSONArray =
        withContext(Dispatchers.IO, Spi4kaApiArrayRequest(path, token))

    /**
     * The token is nullable for body-carrying verbs so that the unauthenticated login and register
     * calls can use them.
     */
    internal suspend fun post(path: String, token: String?, body: JSONObject): JSONObject = request("POST", path, token, body)

    internal suspend fun put(path: String, token: String?, body: JSONObject): JSONObject = request("PUT", path, token, body)

    internal suspend fun patch(path: String, token: String?, body: JSONObject): JSONObject = request("PATCH", path, token, body)

    /**
     * Unlike post, put and patch, delete requires a non-null token and never sends a body.
     */
    internal suspend fun delete(path: String, token: String): JSONObject = request("DELETE", path, token, null)

    /**
     * withContext suspends the caller until the Spi4kaApiObjectRequest block finishes on the IO
     * dispatcher. Any exception the block throws is rethrown to the caller.
     */
    internal suspend fun request(method: String, path: String, token: String?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO, Spi4kaApiObjectRequest(method, path, token, body))

    /**
     * Performs a blocking network round trip, which is why every public path reaches it only
     * through withContext(Dispatchers.IO). On a 2xx status it returns the decoded body text; on
     * any other status it throws.
     */
    internal fun raw(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
        accept: String = "application/json",
    ): String {
        // The URL is baseUrl followed by the path, with no extra encoding, so any query string
        // must already be escaped, as adFeed does.
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both timeouts are in milliseconds: 7 seconds to connect and 12 seconds between
            // reads. Running past either makes the connection throw an IOException.
            connectTimeout = 7_000
            readTimeout = 12_000
            setRequestProperty("Accept", accept)
            // Content-Type is declared only when a body will actually be written.
            if (body != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A null, empty or whitespace-only token sends no Authorization header at all.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
            doInput = true
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            if (body != null) {
                doOutput = true
                // use closes the writer and with it the output stream, which finishes the request
                // body. body.toString() produces compact JSON text.
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            }
        }
        // This call sends the request if it has not gone out yet and blocks until the status line
        // arrives.
        val status = connection.responseCode
        // Success bodies are read from inputStream and error bodies from errorStream. errorStream
        // can be null when the server sends no body, and orEmpty then yields "".
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.let { stream -> InputStreamReader(stream, Charsets.UTF_8).readText() }
            .orEmpty()
        // Example: a 422 with body {"detail":"Bad code"} throws with the message "Bad code". An
        // empty or non-JSON body makes the JSONObject constructor fail inside runCatching, so the
        // message falls back to "HTTP 422". A blank detail falls back the same way.
        if (status !in 200..299) {
            // Error bodies may carry a "detail" message; otherwise report the HTTP status.
            val detail = runCatching { JSONObject(text).optString("detail") }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                .orEmpty()
                .ifBlank { "HTTP $status" }
            // Only 401 and 403 raise ApiAuthException, which carries the status code, so callers
            // can tell auth failures apart from every other error, which arrives as
            // IllegalStateException.
            if (status == 401 || status == 403) throw ApiAuthException(status, detail)
            throw IllegalStateException(detail)
        }
        // The text is returned unparsed; a 2xx response with no body comes back as "".
        return text
    }

}
