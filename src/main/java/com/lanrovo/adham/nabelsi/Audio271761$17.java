package com.lanrovo.adham.nabelsi;

final class Audio271761$17 implements TrackInfoCallback
{
	final Audio271761 owner;
	final AudioItem item;


	Audio271761$17(Audio271761 audio271761, AudioItem audioitem){
		super();

		owner = audio271761;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio271761.access$5300(owner);

		owner.infoTitle = item.title;

		// With no track info, artist, album and genre are blank, so only the title and source
		// remain.
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoGenre = trackinfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoSource = item.source;
		Audio271761.access$5100(owner);

		owner.showTrackInfo = true;
		Audio271761.access$5500(owner);
		owner.showDialog(2);
	}
}
