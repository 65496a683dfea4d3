package com.talnetix.blazingsouls;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class GoogleBuyClickListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	GoogleBuyClickListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Opens this game's own store page, the way openStorePage opens a page.
		String goToUrl = "https://play.google.com/store/apps/details?id=" + this.game.getPackageName();
		this.game.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(goToUrl)));
	}
}
