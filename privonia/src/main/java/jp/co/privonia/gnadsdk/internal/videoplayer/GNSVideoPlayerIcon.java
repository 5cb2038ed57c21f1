/*
 * Turns the embedded data-URI strings into Bitmaps on request; each getter passes its constant
 * through the one decoding helper, so every call decodes afresh and returns a new Bitmap.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * The video player's button icons, embedded as PNG data URIs. They are placeholder art: one solid
 * shape each (close: a red circle, replay: a green triangle, mute: a grey square, unmute: a blue
 * diamond).
 */
public class GNSVideoPlayerIcon {

    private static final String closeBase64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAl0lEQVR42u3ayw2AMAwE0ZST/qugK6gAkZCPvZuxxH3eDWxKYYzmqvVueSSj02FGw8Mgs8O3QlbHL0PsCl8CiYqfgoiOH0ZIA7LE/0Jki+9GSAOyxjcjpAHZ4z8RACIBKvGvCAAAAAAAAEAawLsQgEO+Cfw/KdlKsBsy3M6du9yVX69bHDgsTkw2Rz6LM6vNodvmVwNmcB7gl3n9N7CoYgAAAABJRU5ErkJggg==";
    private static final String replayBase64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAm0lEQVR42u3Z0Q2AIAxFUcZxCId1U41/fhgVbUufvTdhgJMYgdIaEf27aZnXfckDZBFHgCTkDCAFuQJIIO4A6SFPAWkhvYB0iDeAVJAvgBQQC8BQhBVgGMQaEA7xAoQhPAEhkAiAKyQS4IKIBphDRgHMIACqfUL8RtnIqhwlOE5zoalwpWSswmCrwmiR8ToPHB2Appj8Ix8R5W4Dzxn7q6re71oAAAAASUVORK5CYII=";
    private static final String muteBase64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAQElEQVR42u3PMQ0AAAgEMRS//w1UQBh6yQlolSS9LEl/GgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABgGyBJJw3gz5I2PfwH/wAAAABJRU5ErkJggg==";
    private static final String unmuteBase64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAvUlEQVR42u2ZSw6AIAwFOY4H89jeReOWBOXT74Qm7mcSgfa1lF3gOs7rfr/U8CklavhUEi34FBJ/8KEleuFDSozCh5KYhQ8hsQrvKiEF7yIhDW8qoQVvIqENryphBa8iYQ0vKuEFLyLhDb8kEQV+SiIa/JBEVPguiejwnxJZ4JsS6QXS/0KIQ4y4RhEPGaKVQDRziHYaMdAgRkrEUI+IVRDBFiJaRIS7iHgdseBArJgQSz7EmhWx6K4lyi5wPVH1f7T3ENWdAAAAAElFTkSuQmCC";

    /**
     * Strips the data-URI prefix, then Base64-decodes and decodes the PNG bytes.
     */
    private static Bitmap getBitmapByBase64(String src) {
        // Only the exact PNG data-URI prefix is removed; a string without it passes through
        // unchanged and is decoded as it is.
        String pureBase64Encoded = src.replace("data:image/png;base64,", "");
        // getBytes uses the platform default charset, which is enough here because Base64 text is
        // plain ASCII.
        byte[] decodedBytes = Base64.decode(pureBase64Encoded.getBytes(), Base64.DEFAULT);
        // BitmapFactory returns null rather than throwing when the bytes are not an image it can
        // decode, so callers may get null.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * The getters share no state and nothing is cached, so each call costs a full decode.
     */
    public static Bitmap getBitmapClose() {
        return getBitmapByBase64(closeBase64);
    }

    public static Bitmap getBitmapReplay() {
        return getBitmapByBase64(replayBase64);
    }

    public static Bitmap getBitmapMute() {
        return getBitmapByBase64(muteBase64);
    }

    public static Bitmap getBitmapUnmute() {
        return getBitmapByBase64(unmuteBase64);
    }
}
