/*
 * Tests DeviceDatabase on the SQLite file Robolectric gives the application. One test inserts,
 * reads, updates and removes a record and checks that its secret survives the update. The other
 * writes a version-1 file without the icon column before any DeviceDatabase exists and checks that
 * its rows are still listed.
 */
package timecode.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    @Test
    public void aPairedDeviceKeepsItsSecretAndLastSeenTimeUntilRemoved() {
        DeviceDatabase db = new DeviceDatabase(RuntimeEnvironment.getApplication());
        DeviceDatabase.DeviceRecord record = new DeviceDatabase.DeviceRecord(1_700_000_123_456L, 7);
        record.name = "Tentacle";
        record.identifier = "D0:0B:1E:00:00:01";
        // insertDevice returns the secret it stored, which must be 16 bytes long and match what
        // findDevice reads back.
        byte[] secret = db.insertDevice(record);
        assertEquals(16, secret.length);

        DeviceDatabase.DeviceRecord found = db.findDevice(record.identifier);
        assertArrayEquals(secret, found.sharedSecret);
        assertEquals(1_700_000_123_456L, found.lastSeen);
        assertEquals(7, found.deviceIcon);
        // updateDevice changes the last-seen time, name and icon but must leave the secret, which
        // is compared again below.
        db.updateDevice(record.identifier, 1_700_000_999_000L, "Renamed", 3);
        found = db.getAllDevices().get(0);
        assertEquals("Renamed", found.name);
        assertEquals(1_700_000_999_000L, found.lastSeen);
        assertArrayEquals(secret, found.sharedSecret);

        // removeDevice reports true for a stored identifier, after which findDevice gives null.
        assertTrue(db.removeDevice(record.identifier));
        assertNull(db.findDevice(record.identifier));
    }

    @Test
    public void devicesStoredBeforeTheIconColumnAreStillListed() {
        Application app = RuntimeEnvironment.getApplication();
        // The file uses the name DeviceDatabase opens, so the constructor below finds an existing
        // version-1 database instead of creating one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("GarvaRen.db"), null);
        old.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY, name TEXT, identifier TEXT, lastSeen INTEGER, sharedSecret BLOB)");
        // The row has no secret, and the table has no icon column at all.
        old.execSQL("INSERT INTO device (name, identifier, lastSeen) VALUES (?, ?, ?)", new Object[]{"Old", "D0:0B:1E:00:00:02", 5L});
        old.setVersion(1);
        old.close();
        assertEquals("Old", new DeviceDatabase(app).getAllDevices().get(0).name);
    }
}
