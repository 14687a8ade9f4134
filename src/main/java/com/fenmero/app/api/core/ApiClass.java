/*
 * Builds a static registry that maps 44 lowercase dotted names, such as "fenmero.camera", to
 * ApiClassInfo records. Each record names an ApiBase subclass and its optional
 * application-lifecycle listeners. The whole map is filled once, in the static initializer, when
 * the class is first initialized, and nothing here adds or removes entries afterwards. Every entry
 * goes through ApiClassInfo.Builder, so every class listed must extend ApiBase for the file to
 * compile. Only "fenmero.application" carries a create listener; the other 43 entries leave both
 * listeners null.
 */
package com.fenmero.app.api.core;

import com.fenmero.app.api.accelerometer.Accelerometer;
import com.fenmero.app.api.application.Application;
import com.fenmero.app.api.bluetooth.Bluetooth;
import com.fenmero.app.api.camera.Camera;
import com.fenmero.app.api.capture.Capture;
import com.fenmero.app.api.compass.Compass;
import com.fenmero.app.api.connection.Connection;
import com.fenmero.app.api.console.Console;
import com.fenmero.app.api.contacts.Contacts;
import com.fenmero.app.api.contents.Contents;
import com.fenmero.app.api.database.Database;
import com.fenmero.app.api.database.DatabaseFactory;
import com.fenmero.app.api.device.Device;
import com.fenmero.app.api.filesystem.DirectoryEntry;
import com.fenmero.app.api.filesystem.DirectoryReader;
import com.fenmero.app.api.filesystem.FileEntry;
import com.fenmero.app.api.filesystem.FileReader;
import com.fenmero.app.api.filesystem.FileSystem;
import com.fenmero.app.api.filesystem.FileSystemFactory;
import com.fenmero.app.api.filesystem.FileTransfer;
import com.fenmero.app.api.filesystem.FileWriter;
import com.fenmero.app.api.gamesound.GameSound;
import com.fenmero.app.api.geolocation.GeoLocation;
import com.fenmero.app.api.globalization.Globalization;
import com.fenmero.app.api.http.Http;
import com.fenmero.app.api.keyboard.Keyboard;
import com.fenmero.app.api.launcher.Launcher;
import com.fenmero.app.api.list.ListView;
import com.fenmero.app.api.localnotification.LocalNotification;
import com.fenmero.app.api.media.Media;
import com.fenmero.app.api.media.MediaPlayer;
import com.fenmero.app.api.media.MediaRecorder;
import com.fenmero.app.api.notification.Notification;
import com.fenmero.app.api.platform.Platform;
import com.fenmero.app.api.security.Security;
import com.fenmero.app.api.simplestorage.SimpleStorage;
import com.fenmero.app.api.slidemenu.SlideMenu;
import com.fenmero.app.api.splashscreen.SplashScreen;
import com.fenmero.app.api.tab.Tab;
import com.fenmero.app.api.utilities.Utilities;
import com.fenmero.app.api.video.Video;
import com.fenmero.app.api.webview.WebView;
import com.fenmero.app.api.wifi.WiFi;

import java.util.HashMap;
import java.util.Map;

final class ApiClass {
    /**
     * Keys are matched with String.equals, as in any HashMap, so lookups are case-sensitive:
     * "Fenmero.Camera" would not find "fenmero.camera". The reference is final, but the map itself
     * stays a plain mutable HashMap. The writes made in the static initializer are visible to any
     * thread that later uses the class, by the Java class-initialization rules.
     */
    static final Map<String, ApiClassInfo> apiInfoMap;

    static {
        // A second put with a key already present silently replaces the earlier record, so every
        // key below must stay unique. Adding an API means adding one put with a new key.
        apiInfoMap = new HashMap<>();
        // The simplest form: only the API class is given, and the builder leaves both
        // createListener and terminateListener null.
        apiInfoMap.put(
                "fenmero.accelerometer",
                new ApiClassInfo.Builder(Accelerometer.class)
                        .build()
        );
        // Application::register compiles here only because its shape matches OnApplicationCreate:
        // it takes a Context and an ApiManager and returns nothing. It is the only create listener
        // in the map.
        apiInfoMap.put(
                "fenmero.application",
                new ApiClassInfo.Builder(Application.class)
                        .setCreateListener(Application::register)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.bluetooth",
                new ApiClassInfo.Builder(Bluetooth.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.camera",
                new ApiClassInfo.Builder(Camera.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.capture",
                new ApiClassInfo.Builder(Capture.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.compass",
                new ApiClassInfo.Builder(Compass.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.connection",
                new ApiClassInfo.Builder(Connection.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.console",
                new ApiClassInfo.Builder(Console.class)
                        .build()
        );
        // Registers the nested type Contacts.Contact under its own key. "fenmero.contact" and
        // "fenmero.contacts" differ by one letter and resolve to different classes.
        apiInfoMap.put(
                "fenmero.contact",
                new ApiClassInfo.Builder(Contacts.Contact.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.contacts",
                new ApiClassInfo.Builder(Contacts.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.contents",
                new ApiClassInfo.Builder(Contents.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.database",
                new ApiClassInfo.Builder(Database.class)
                        .build()
        );
        // Helper types take their parent's key as a prefix, as "fenmero.database" does for
        // "fenmero.database.databasefactory". The key is all lowercase even though the class name
        // is camel case.
        apiInfoMap.put(
                "fenmero.database.databasefactory",
                new ApiClassInfo.Builder(DatabaseFactory.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.device",
                new ApiClassInfo.Builder(Device.class)
                        .build()
        );
        // Eight entries share the "fenmero.filesystem" prefix, from FileSystem itself down to
        // FileWriter, each keyed by its lowercased simple class name.
        apiInfoMap.put(
                "fenmero.filesystem",
                new ApiClassInfo.Builder(FileSystem.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.filesystem.directoryentry",
                new ApiClassInfo.Builder(DirectoryEntry.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.filesystem.directoryreader",
                new ApiClassInfo.Builder(DirectoryReader.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.filesystem.fileentry",
                new ApiClassInfo.Builder(FileEntry.class)
                        .build()
        );
        // FileReader and FileWriter here are the imported com.fenmero.app.api.filesystem types,
        // not the java.io classes with the same simple names. A java.io import with either name
        // would clash with these.
        apiInfoMap.put(
                "fenmero.filesystem.filereader",
                new ApiClassInfo.Builder(FileReader.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.filesystem.filesystemfactory",
                new ApiClassInfo.Builder(FileSystemFactory.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.filesystem.filetransfer",
                new ApiClassInfo.Builder(FileTransfer.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.filesystem.filewriter",
                new ApiClassInfo.Builder(FileWriter.class)
                        .build()
        );
        // GameSound and Media are separate keys with no shared prefix, so "fenmero.gamesound"
        // never resolves to anything under "fenmero.media".
        apiInfoMap.put(
                "fenmero.gamesound",
                new ApiClassInfo.Builder(GameSound.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.geolocation",
                new ApiClassInfo.Builder(GeoLocation.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.globalization",
                new ApiClassInfo.Builder(Globalization.class)
                        .build()
        );
        // Each key is a one-to-one name for a single class; no class here appears under two keys.
        apiInfoMap.put(
                "fenmero.http",
                new ApiClassInfo.Builder(Http.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.keyboard",
                new ApiClassInfo.Builder(Keyboard.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.launcher",
                new ApiClassInfo.Builder(Launcher.class)
                        .build()
        );
        // The key "fenmero.list" maps to ListView, so the key and the class name do not have to
        // match.
        apiInfoMap.put(
                "fenmero.list",
                new ApiClassInfo.Builder(ListView.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.localnotification",
                new ApiClassInfo.Builder(LocalNotification.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.media",
                new ApiClassInfo.Builder(Media.class)
                        .build()
        );
        // MediaPlayer and MediaRecorder resolve to the com.fenmero.app.api.media imports, not
        // android.media. They are keyed under the "fenmero.media" prefix like the filesystem
        // helpers.
        apiInfoMap.put(
                "fenmero.media.mediaplayer",
                new ApiClassInfo.Builder(MediaPlayer.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.media.mediarecorder",
                new ApiClassInfo.Builder(MediaRecorder.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.notification",
                new ApiClassInfo.Builder(Notification.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.platform",
                new ApiClassInfo.Builder(Platform.class)
                        .build()
        );
        // Security, like most entries, is registered with no listeners, so it takes no part in
        // application create or terminate handling through this record.
        apiInfoMap.put(
                "fenmero.security",
                new ApiClassInfo.Builder(Security.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.simplestorage",
                new ApiClassInfo.Builder(SimpleStorage.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.slidemenu",
                new ApiClassInfo.Builder(SlideMenu.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.splashscreen",
                new ApiClassInfo.Builder(SplashScreen.class)
                        .build()
        );
        // Tab, SlideMenu and ListView are keyed by short names; only "fenmero.list" differs from
        // its class's simple name.
        apiInfoMap.put(
                "fenmero.tab",
                new ApiClassInfo.Builder(Tab.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.utilities",
                new ApiClassInfo.Builder(Utilities.class)
                        .build()
        );
        apiInfoMap.put(
                "fenmero.video",
                new ApiClassInfo.Builder(Video.class)
                        .build()
        );
        // WebView here is com.fenmero.app.api.webview.WebView, not android.webkit.WebView. The key
        // "fenmero.webview" names this API class.
        apiInfoMap.put(
                "fenmero.webview",
                new ApiClassInfo.Builder(WebView.class)
                        .build()
        );
        // This is the last entry, but insertion order carries no meaning: HashMap iteration does
        // not follow the order of the puts.
        apiInfoMap.put(
                "fenmero.wifi",
                new ApiClassInfo.Builder(WiFi.class)
                        .build()
        );
    }
}
