/*
 * Parcelable value for one playable sound, with two kinds of sameness: equals compares every
 * field, while same compares only normalized sources, so two items whose hosts differ in case are
 * the same sound but not equal. The resource kind comes from a type string, while isRemote looks
 * only at the source's scheme.
 */
package com.cyrivel.sounds.cat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/** One sound of a playlist: its texts, its source and the kind of that source. */
public class AudioItem implements Parcelable {
	public String title, source, description, track, album, artist;
	public Resource resource;

	/** The kind of source, named by a track type string ("asset", "file", "remote", "live_stream"). */
	public enum Resource {
		ASSET, FILE, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The resource for a track type string; an unknown or null type is an asset. */
		public static Resource fromType(String type) {
			for (Resource resource : values()) {
				if (resource.name().equalsIgnoreCase(type)) {
					return resource;
				}
			}
			// Matching ignores case, so "Remote" gives REMOTE; a null type matches nothing, since
			// equalsIgnoreCase returns false for null.
			return ASSET;
		}
	}

	public AudioItem(String title, String source, String description, String type) {
		this.title = title;
		this.source = source;
		this.description = description;
		this.resource = Resource.fromType(type);
	}

	public boolean isAsset() {
		return resource == Resource.ASSET;
	}

	/** Whether the source is an http or https address. */
	public boolean isRemote() {
		return source != null && (source.regionMatches(true, 0, "http://", 0, 7)
				|| source.regionMatches(true, 0, "https://", 0, 8));
	}

	/** A remote file that can be downloaded, i.e. not a live stream. */
	public boolean isCacheable() {
		// Depends on the source's scheme, not on the resource: a FILE item with an http source
		// counts, and a REMOTE item with a plain path does not.
		return isRemote() && !resource.isLiveStream();
	}

	/** An item with no source, which is the same as no other item. */
	public static AudioItem none() {
		// All fields are null, and same returns false whenever the first item's source is null,
		// even when it is compared with itself.
		return new AudioItem(null, null, null, null);
	}

	/**
	 * The form in which sources are compared: trimmed, and with the scheme and host of an address
	 * in lower case, as they do not depend on case. For example " HTTP://Cats.org/Meow.mp3" gives
	 * "http://cats.org/Meow.mp3".
	 */
	public static String normalize(String source) {
		if (source == null) {
			return null;
		}
		String result = source.trim();
		int scheme = result.indexOf("://");
		// scheme > 0 needs at least one character before "://", so "://x" is only trimmed.
		if (scheme > 0) {
			int path = result.indexOf('/', scheme + 3);
			if (path < 0) {
				path = result.length();
			}
			result = result.substring(0, path).toLowerCase(Locale.US) + result.substring(path);
		}
		return result;
	}

	/** Whether both items have a source and it is the same once normalized. */
	public static boolean same(AudioItem a, AudioItem b) {
		return a != null && b != null && a.source != null
				&& ObjectUtils.equal(normalize(a.source), normalize(b.source));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(source, other.source)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(track, other.track)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
				&& resource == other.resource;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{title, source, description, track, album, artist, resource});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(source);
		out.writeString(description);
		out.writeString(track);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(resource.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The read order must match writeToParcel: title, source, description, then track,
			// album, artist and the resource name; the null type given here is replaced by the
			// stored resource.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.track = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			// writeToParcel calls name() on the resource, so it needs a non-null resource, and
			// valueOf throws on a name it does not know.
			item.resource = Resource.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
