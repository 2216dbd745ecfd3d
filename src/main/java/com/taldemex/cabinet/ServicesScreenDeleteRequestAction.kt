/*
 * Deletes the service request with the given id using the token, then returns a fixed confirmation
 * text.
 */
package com.taldemex.cabinet

internal class ServicesScreenDeleteRequestAction(
    private val token: String,
    private val id: Int,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Spi4kaApi.deleteServiceRequest(token, id)
        return "Заявка удалена"
    }
}
