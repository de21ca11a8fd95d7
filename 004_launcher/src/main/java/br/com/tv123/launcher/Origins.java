/*
 * Produces the ordered, duplicate-free list of download base URLs: the PRIMARY constant, then the
 * origins.json asset's array, then the array saved under "origins" in the "fleet" preferences.
 * candidates() maps one file URL onto every origin, and catalog() tries origins in that order.
 */
package br.com.tv123.launcher;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ordered download origins. */
public final class Origins {
	public static final String PRIMARY = "https://downloads.example/launcher";

	public static List<String> list(Context context) {
		// The primary origin always comes first; packaged and saved origins follow.
		LinkedHashSet<String> values = new LinkedHashSet<>();
		values.add(PRIMARY);
		try (java.io.InputStream input = context.getAssets().open("origins.json")) {
			read(new JSONObject(Transfer.readText(input)).getJSONArray("origins"), values);
		} catch (Exception ignored) {}
		try { read(new JSONArray(context.getSharedPreferences("fleet", Context.MODE_PRIVATE).getString("origins", "[]")), values); }
		catch (Exception ignored) {}
		return new ArrayList<>(values);
	}

	private static void read(JSONArray origins, Set<String> values) throws Exception {
		// More than five entries rejects the whole array before any are added.
		if (origins.length() > 5) throw new IOException("Máximo de cinco origens.");
		for (int i = 0; i < origins.length(); i++) {
			String origin = ReleasePolicy.https(origins.getString(i));
			if (new URI(origin).getRawQuery() != null) throw new IOException("Origem inválida.");
			// Trailing slashes are stripped, so ".../launcher//" becomes ".../launcher"; this lets
			// candidates() append "/" and keeps duplicates out.
			values.add(origin.replaceAll("/+$", ""));
		}
	}

	public static void save(Context context, JSONArray origins) throws Exception {
		LinkedHashSet<String> normalized = new LinkedHashSet<>();
		// Validating into a fresh set means one invalid entry throws and nothing is stored.
		read(origins, normalized);
		context.getSharedPreferences("fleet", Context.MODE_PRIVATE).edit()
			.putString("origins", new JSONArray(normalized).toString()).apply();
	}

	public static List<String> candidates(Context context, String primaryUrl) {
		LinkedHashSet<String> urls = new LinkedHashSet<>();
		urls.add(primaryUrl);
		// A URL under a known origin is mirrored onto every configured origin.
		List<String> origins = list(context);
		for (String origin : origins) {
			// Only the first origin that prefixes the URL is used; origins [P, M] turn
			// P/apps/x.apk into P/apps/x.apk and M/apps/x.apk.
			if (!primaryUrl.startsWith(origin + "/")) continue;
			String relative = primaryUrl.substring(origin.length());
			for (String candidate : origins) urls.add(candidate + relative);
			break;
		}
		return new ArrayList<>(urls);
	}

	public static String catalog(Context context) throws Exception {
		Exception last = null;
		for (String origin : list(context)) {
			try {
				String body = Transfer.catalog(origin + "/catalogo.json");
				// Parsing only validates the body; a failure moves on to the next origin, and the
				// last error is rethrown.
				Catalog.parse(body);
				return body;
			} catch (Exception e) { last = e; }
		}
		throw last == null ? new IOException("Catálogo indisponível.") : last;
	}
}
