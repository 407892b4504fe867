package com.lanrovo.adham.nabelsi;

final class Audio271761$16 implements TrackLoader.Listener
{
    final Audio271761 owner;
    final AudioItem item;

	Audio271761$16(Audio271761 audio271761, AudioItem audioitem) {
        owner = audio271761;
        item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedtrack)
	{
		// A loaded track is handed back to the owner together with the item it was requested for.
		Audio271761.access$3300(owner, item, loadedtrack);
	}

	@Override
	public final void onLoadFailed(String url, int statusCode)
	{
		// Only codes -3 and -1 record the failing URL on the owner; any other code is dropped.
		switch (statusCode)
		{
		case -3:
		case -1:
			owner.failedTrackUrl = url;
			break;
		}
	}
}
