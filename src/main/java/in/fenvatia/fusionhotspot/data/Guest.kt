/*
 * Room entity for one guest stay in the guests table; an id left at 0 lets Room generate it on
 * insert.
 */
package `in`.fenvatia.fusionhotspot.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "guests")
data class Guest(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mobileNumber: String,
    val roomNumber: String,
    val checkInDate: Long,
    val checkOutDate: Long,
    val maxDevices: Int,
    val speedProfile: String
)
