package com.lanrovo.adham.nabelsi;

final class Audio271761$18 implements Runnable
{
	final Audio271761 owner;
	final AudioItem item;


	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio271761.access$5300(owner);
		Audio271761.access$5500(owner);

		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoSource = item.source;
		Audio271761.access$5100(owner);

		owner.showTrackInfo = true;
		owner.showDialog(2);
	}


	Audio271761$18(Audio271761 audio271761, AudioItem audioitem){
		super();

		owner = audio271761;
		item = audioitem;
	}
}
