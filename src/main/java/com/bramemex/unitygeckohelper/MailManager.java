package com.bramemex.unitygeckohelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * Opens an e-mail composer from Unity's current Activity, with the file at attachmentPath attached
 * through the app's FileProvider when it is there.
 */
public class MailManager
{
    public MailManager() {
    }

    public void sendEmail(String mailSubject, String mailMessage, String mailAdress, String attachmentPath) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailAdress });
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mailMessage);

        File attachment = attachmentPath == null ? null : new File(attachmentPath);
        if (attachment != null && attachment.isFile()) {
            // A content Uri that the mail app may read; a file:// Uri is refused from Android 7 on.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", attachment);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(Intent.createChooser(intent, mailSubject));
    }
}
