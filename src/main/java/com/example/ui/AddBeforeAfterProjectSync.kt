/*
 * Pushes the before-and-after project, fixed at construction, to social sync each time it is
 * invoked.
 */
package com.example.ui

import com.example.data.local.BeforeAfterProjectEntity

class AddBeforeAfterProjectSync(
    private val model: MainViewModel,
    private val project: BeforeAfterProjectEntity
) {
    suspend operator fun invoke() {
        model.firestoreSocialSync.syncBeforeAfterProject(project)
    }
}
