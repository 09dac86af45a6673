/*
 * Wraps a VLC track description and gives it a display name, turning known English phrases and
 * words into localized strings. localize replaces at most one known phrase, splits the name on
 * single spaces and hands each word to localizeWord. localizeWord translates "track" and
 * "disable(d)", and looks up language names bare or in square brackets through a static table
 * keyed by lower-case English language names.
 */
package info.welbedor.aerialtv.dvbservice;

import android.content.res.Resources;

import info.welbedor.aerialtv.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.videolan.libvlc.MediaPlayer;

public class TrackInfo {
	/**
	 * Each available locale is put under its lower-case English language name, so when several
	 * locales share a language the last one listed wins.
	 */
	private static final Map<String, Locale> LANGUAGE_NAMES = new HashMap<>();
	static {
		for (Locale l : Locale.getAvailableLocales()) {
			String key = l.getDisplayLanguage(Locale.US).toLowerCase();
			LANGUAGE_NAMES.put(key, l);
		}
	}

	final MediaPlayer.TrackDescription description;
	private final String name;
	private final String displayName;

	TrackInfo(Resources resources, MediaPlayer.TrackDescription description) {
		this.description = description;
		// A missing VLC name becomes "???", so localize never gets null.
		this.name = description.name == null ? "???" : description.name;
		this.displayName = localize(this.name, resources);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	private static String localize(String name, Resources resources) {
		// Only the first matching phrase in this chain is replaced, so a name holding two of them
		// keeps the second in English.
		if (name.contains("Original audio")) name = name.replace("Original audio", resources.getString(R.string.original_audio));
		else if (name.contains("visual impaired commentary")) name = name.replace("visual impaired commentary", resources.getString(R.string.visual_impaired_commentary));
		else if (name.contains("Teletext subtitles")) name = name.replace("Teletext subtitles", resources.getString(R.string.teletext_subtitles));
		else if (name.contains("DVB subtitles")) name = name.replace("DVB subtitles", resources.getString(R.string.dvb_subtitles));

		StringBuilder result = new StringBuilder();
		// Splitting on a single space keeps empty words for runs of spaces, and the join puts the
		// spaces back; localizeWord returns empty words unchanged.
		String[] words = name.split(" ");
		for (int i=0; i<words.length; i++) {
			result.append(localizeWord(resources, words[i]));
			if (i != words.length -1) result.append(" ");
		}

		return result.toString();
	}

	private static String localizeWord(Resources resources, String word) {
		String lowercase = word.trim().toLowerCase();
		if (lowercase.isEmpty()) return word;

		switch (lowercase) {
			case "track":
				return resources.getString(R.string.track);
			case "disabled":
			case "disable":
				return resources.getString(R.string.disabled);
			default:
				String s;
				// A bracketed word such as "[english]" is looked up without its brackets and
				// returned inside new brackets; the length check skips "[]".
				if (lowercase.startsWith("[") && lowercase.endsWith("]") && lowercase.length() > 2) {
					s = languageName(lowercase.substring(1, lowercase.length() - 1));
					if (s != null) return "[" + s + "]";
				}

				s = languageName(lowercase);
				if (s != null) return s;

				return word;
		}
	}

	private static String languageName(String word) {
		Locale l = LANGUAGE_NAMES.get(word);
		String name = l != null ? l.getDisplayLanguage() : word;
		// Null means no locale matched or the localized name equals the lower-case input, and
		// tells localizeWord to keep the word as it was.
		return name.equals(word) ? null : name;
	}
}
