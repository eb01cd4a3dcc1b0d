/*
 * Forwards a forum reply's post id, status, text and admin name to cloud sync.
 */
package com.example.ui

suspend fun MainViewModel.replyToForumPost(postId: String, status: String, replyText: String, adminName: String) {
    // Sincronizar la respuesta del foro con el repositorio en la nube
    cloudSyncRepository.syncForumReply(postId, status, replyText, adminName)
}
