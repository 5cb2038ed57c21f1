/*
 * Turns one embedded base64 PNG data URI into an Android Bitmap on demand; the public getter
 * passes the stored string to a private decoder.
 */
package jp.co.privonia.gnadsdk.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class GNBannerIcon {
	
	/**
	 * Kept with its data-URI prefix, which the decoder removes before base64 decoding.
	 */
	private static String closeBase64 = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAACXBIWXMAACxLAAAsSwGlPZapAAABYUlEQVRogdWa227DIAyGP7vv/5iTdl11u80uRqqOpcSEg/EvWaqUJviMbQBARL6BbSfV2weLQfX2yQuPInIHIP3YchKRhxOv/5B4OeLxi6MH5FI64p2CX6j4cFNVNyHS2kX+MPzBxRIGzf9SHhwFIabFxDufz+mZbKwvzBDiMi9Wk40UooL5Y5c2Bs2QmLAq8DSpdPtQBborrtmUFRjmujMCe/gaIxeYlvlGmHimiwJ9g8wjSXRb2DNN70JcNv0KG2WtEI+Wd5YQQlXvFW4zt4Eyl7uePn8Gq3ZL5NkwAW2WWKFlBewxwV/mlxkaAHXu1LWS7fWh0AjtQqGDOHQaDb2RhS4lQhdzocvp0A1N6JYydFMfeqwSerAVerQYergberzuvtHQ4LrLbPVXeEkHZUswXytEOqD08fkzVJTr87JNLZoPut1bPgyWSBcmXH3+DIXLHsc3VvbgWAl5sklXhPgB7nOPGMkwjJgAAAAASUVORK5CYII=";
	
	
	
	/**
	 * Removes every occurrence of the PNG data-URI prefix, base64-decodes the rest with default
	 * flags and lets BitmapFactory build the image, which is null if the bytes are not a decodable
	 * image.
	 */
	private static Bitmap getBitmapByBase64(String src) {
		String pureBase64Encoded = src.replace("data:image/png;base64,", "");
		byte[] decodedBytes = Base64.decode(pureBase64Encoded.getBytes(), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}
	
	/**
	 * Decodes again on each call, so every caller gets a new Bitmap rather than a cached one.
	 */
	public static Bitmap getBitmapClose() {
		return getBitmapByBase64(closeBase64);
	}
	
}
