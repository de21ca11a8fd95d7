/*
 * Returns the first enabled catalog entry for the package with a higher versionCode, a met minSdk
 * and a signer equal to the installed digest, whose ABI list is empty or shares one device ABI;
 * otherwise null.
 */
package br.com.tv123.launcher;

/** Finds a newer catalog entry for the launcher signed by the installed signer. */
public final class LauncherUpdate {
	private LauncherUpdate() {}

	public static Catalog.Entry available(Catalog catalog, String packageName, long currentVersionCode,
										  String installedSignerSha256, int sdkInt, String[] abis) {
		if (catalog == null || currentVersionCode <= 0 || installedSignerSha256 == null) return null;
		for (Catalog.Entry app : catalog.apps) {
			if (!app.enabled || !packageName.equals(app.packageName) || app.versionCode <= currentVersionCode
					|| sdkInt < app.minSdk || !installedSignerSha256.equals(app.signer)) continue;
			// An empty list means any ABI; [arm64-v8a] matches device ABIs [arm64-v8a,
			// armeabi-v7a].
			boolean abiMatch = app.abis.isEmpty();
			for (String abi : abis) if (app.abis.contains(abi)) abiMatch = true;
			if (abiMatch) return app;
		}
		return null;
	}
}
