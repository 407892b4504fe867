package com.lanrovo.adham.nabelsi;

import android.widget.Toast;

final class Audio271761$19 implements Runnable
{
	final Audio271761 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info , Toast.LENGTH_LONG).show();
	}

	Audio271761$19(Audio271761 audio271761){
		super();
		owner = audio271761;
	}
}
