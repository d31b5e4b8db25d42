package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evrevel.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(Host.class)
public class DeviceTest {
    ActivityController<Activity> controller;

    @Before
    public void start() {
        controller = Host.start();
    }

    @After
    public void stop() {
        Host.stop(controller);
    }

    /** Stands in for the device's contacts provider: two people, each with a number and an address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "Ann", phones ? "555-0100" : "ann@example.com" });
            cursor.addRow(new Object[] { "Bob", phones ? "555-0101" : "bob@example.com" });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contactsComeBackWithTheirData() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Helper.getPhoneContacts(7L);
        Object[] args = Engine.last("Helper.onGetPhoneContacts").args;
        assertEquals(7L, args[0]);
        assertArrayEquals(new String[] { "Ann", "Bob" }, (String[]) args[1]);
        assertArrayEquals(new String[] { "555-0100", "555-0101" }, (String[]) args[2]);
        Helper.getEmailContacts(8L);
        args = Engine.last("Helper.onGetEmailContacts").args;
        assertEquals(8L, args[0]);
        assertArrayEquals(new String[] { "ann@example.com", "bob@example.com" }, (String[]) args[2]);
    }

    @Test
    public void dynamicShortcutsReachTheLauncher() {
        Shortcut.setDynamicShortcuts(new Shortcut[] {
                new Shortcut(1, "Play", "Play now", "Home", "popcorn://play"),
                new Shortcut(2, "Shop", "", "Shop", "popcorn://shop") });
        List<ShortcutInfo> shortcuts = new ArrayList<>(controller.get().getSystemService(ShortcutManager.class).getDynamicShortcuts());
        shortcuts.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        assertEquals(2, shortcuts.size());
        assertEquals("Home", shortcuts.get(0).getId());
        assertEquals(1, shortcuts.get(0).getRank());
        assertEquals("Play now", shortcuts.get(0).getLongLabel());
        assertEquals("popcorn://play", shortcuts.get(0).getIntent().getDataString());
        assertEquals("Shop", shortcuts.get(1).getShortLabel());
        assertEquals(null, shortcuts.get(1).getLongLabel());
    }
}
