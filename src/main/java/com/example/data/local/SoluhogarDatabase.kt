/*
 * The app's Room database: sixteen tables at schema version 24, all reached through
 * soluhogarDao(). One instance serves the whole process; getInstance and getDatabase return the
 * same one. The DEMO_* lists name the example rows that demo mode seeds and clears again.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ProfessionalEntity::class, ServiceRequestEntity::class, QuoteEntity::class, ProSettingsEntity::class,
        DirectChatMessageEntity::class, ReviewEntity::class, UserAccountEntity::class, InvoiceEntity::class,
        ClientFavoriteEntity::class, BackupSnapshotEntity::class, SecurityAuditLogEntity::class,
        AppointmentEntity::class, PlanConfigEntity::class, AppNotificationEntity::class,
        BeforeAfterProjectEntity::class, ForumPostEntity::class
    ],
    version = 24,
    exportSchema = false
)
abstract class SoluhogarDatabase : RoomDatabase() {
    abstract fun soluhogarDao(): SoluhogarDao

    companion object {
        // The pilot professionals: pro_1 to pro_8 are the ids the profile code gives seeded
        // licences and media to.
        val DEMO_PRO_IDS = listOf("pro_1", "pro_2", "pro_3", "pro_4", "pro_5", "pro_6", "pro_7", "pro_8")
        val DEMO_REQUEST_IDS = listOf("req_1", "req_2", "req_3", "req_4", "req_5", "req_6", "req_7", "req_8")
        // openDirectChat names a conversation "conv_" + the professional's id.
        val DEMO_CONVERSATION_IDS = DEMO_PRO_IDS.map { "conv_$it" }

        @Volatile
        private var instance: SoluhogarDatabase? = null

        fun getInstance(context: Context): SoluhogarDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, SoluhogarDatabase::class.java, "soluhogar_database")
                    // No migrations are written for the 24 versions, so an older file is rebuilt;
                    // the cloud sync fills it again.
                    .fallbackToDestructiveMigration(dropAllTables = true)
                    .build()
                    .also { instance = it }
            }

        fun getDatabase(context: Context): SoluhogarDatabase = getInstance(context)
    }
}
