/*
 * Robolectric test of the device content provider. Records are inserted into DeviceDatabase and
 * then read back through the app's ContentResolver as the full list, as one row by identifier, and
 * through getType.
 */
package com.garvaren.android.setup.data.db.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import core.DeviceDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceContentProviderTest {

    @Test
    public void listsThePairedDevicesOfTheStoreAndOneByItsAddress() {
        DeviceDatabase store = DeviceDatabase.getInstance();
        byte[] secret = null;
        for (String name : new String[]{"Alpha", "Bravo"}) {
            DeviceDatabase.DeviceRecord record = new DeviceDatabase.DeviceRecord(1000L, 2);
            record.name = name;
            // Identifiers end in the name's length and first letter, so "Alpha" and "Bravo" both
            // get 5 and differ only in A or B.
            record.identifier = "D0:0B:1E:00:00:0" + name.length() + name.charAt(0);
            record.type = 3;
            // After the loop, secret holds what the insert of "Bravo", the last record, returned.
            secret = store.insertDevice(record);
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri devices = Uri.parse("content://com.belrilix.sync.setup.provider/devices");
        try (Cursor c = resolver.query(devices, null, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The provider is expected to list "Bravo" first, the record inserted last.
            assertEquals("Bravo", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("deviceType")));
        }
        Uri one = Uri.withAppendedPath(devices, "D0:0B:1E:00:00:05B");
        try (Cursor c = resolver.query(one, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The single-row query by Bravo's identifier must return the same secret its insert
            // returned.
            assertArrayEquals(secret, c.getBlob(c.getColumnIndexOrThrow("sharedSecret")));
        }
        assertEquals("vnd.android.cursor.item/com.belrilix.sync.setup.provider.devices", resolver.getType(one));
        // An unknown path must be rejected with IllegalArgumentException rather than given a type.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.getType(Uri.parse("content://com.belrilix.sync.setup.provider/other")));
    }
}
