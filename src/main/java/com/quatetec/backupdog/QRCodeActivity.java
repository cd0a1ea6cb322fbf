/*
 * Shows the app's QR code screen and, from the share button, hands the QR image for the current
 * language to any app that accepts images. onCreate only builds the title bar. onClickShare picks
 * the image when the button is tapped, so a language change is picked up on the next tap.
 */
package com.quatetec.backupdog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quatetec.backupdog.util.BaseActivity;
import com.quatetec.backupdog.view.TitleLayout;

import java.util.Locale;

public class QRCodeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        TitleLayout title = (TitleLayout) findViewById(R.id.layout_title);
        title.setTitleText(getResources().getString(R.string.text_app_qr_code));
        // The shared title bar's edit button has no use here, so it is hidden; INVISIBLE keeps its
        // space, so the title stays where it is.
        title.getButtonEdit().setVisibility(View.INVISIBLE);
    }

    public void onClickShare(View v) {
        Uri imgUri;
        // Only the language part of the default locale is compared, so zh_CN and zh_TW both get
        // the Chinese image; every other language gets the English one.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            imgUri = Uri.parse("android.resource://"
                    + getResources().getResourcePackageName(R.drawable.qr_code_for_share_zhcn)
                    + "/"
                    + getResources().getResourceTypeName(R.drawable.qr_code_for_share_zhcn)
                    + "/"
                    + getResources().getResourceEntryName(R.drawable.qr_code_for_share_zhcn));
        } else {
            imgUri = Uri.parse("android.resource://"
                    + getResources().getResourcePackageName(R.drawable.qr_code_for_share_en)
                    + "/"
                    + getResources().getResourceTypeName(R.drawable.qr_code_for_share_en)
                    + "/"
                    + getResources().getResourceEntryName(R.drawable.qr_code_for_share_en));
        }

        // This is an implicit send with a wildcard image type and the URI as EXTRA_STREAM, so the
        // system resolves which app receives it; if no app can handle it, startActivity throws
        // ActivityNotFoundException.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
        startActivity(shareIntent);
    }
}
