/*
 * Counts app launches in a private preferences file and, once enough launches and days have
 * passed, shows a rating dialog. checkRatePrompt updates the counters and passes its editor to
 * showRateDialog, so the dialog's never-again button writes to the same file. The rate button
 * opens the store page, trying the market scheme first and a web address second. Counting stops
 * for good once the never-again flag is set.
 */
package com.welvirio.pdfscanner.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.welvirio.pdfscanner.R;

public class RatePrompt {

    public static void checkRatePrompt(Context context) {
        try {
            final SharedPreferences prefs = context
                    .getSharedPreferences("apprater2", Context.MODE_PRIVATE);

            // Once dontshowagain is true, nothing is counted or shown again.
            if (!prefs.getBoolean("dontshowagain", false)) {
                Editor editor = prefs.edit();
                long launch_count = prefs.getLong("launch_count", 0) + 1;
                editor.putLong("launch_count", launch_count);

                // Zero marks a first launch; the current time is stored then and kept from then
                // on.
                Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);

                if (date_firstlaunch == 0) {
                    date_firstlaunch = System.currentTimeMillis();
                    editor.putLong("date_firstlaunch", date_firstlaunch);
                }

                // Ask after at least five launches and five days since the first one
                if (launch_count >= 5) {
                    if (System.currentTimeMillis() >= date_firstlaunch
                            + (5 * 24 * 60 * 60 * 1000)) {
                        // The dialog is shown without waiting, so the commit below runs at once;
                        // the count keeps rising, and the dialog returns on every later launch
                        // until never-again is chosen.
                        showRateDialog(context, editor);
                    }
                }
                // Saves the new count and the first launch time; commit writes synchronously.
                editor.commit();
            }
        }catch(Exception err){
            err.printStackTrace();
        }

    }

    public static void showRateDialog(final Context context,
                                      final Editor editor) {
        final Dialog rateDialog = new Dialog(context);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // b1 rates, b2 closes for now, and b3 stops future prompts.
        rateDialog.setContentView(R.layout.dialog_rate);
        ((Button) rateDialog.findViewById(R.id.b1))
                .setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        final String appPackageName = context.getPackageName();
                        try {
                            // If no app handles the market scheme, startActivity throws and the
                            // web store address is tried; a second failure is dropped and the
                            // dialog stays open.
                            context.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id="
                                            + appPackageName)));
                            if (rateDialog != null) {
                                rateDialog.dismiss();
                            }

                        } catch (Exception anfe) {
                            try {
                                context.startActivity(new Intent(
                                        Intent.ACTION_VIEW, Uri
                                        .parse("https://play.google.com/store/apps/details?id="
                                                + appPackageName)));
                            } catch (Exception e) {

                            }
                        }
                    }
                });
        ((Button) rateDialog.findViewById(R.id.b2))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (rateDialog != null) {
                            rateDialog.dismiss();
                        }
                    }
                });

        ((Button) rateDialog.findViewById(R.id.b3))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (editor != null) {
                            // The editor from checkRatePrompt was already committed once, so this
                            // second commit is what saves the flag.
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        if (rateDialog != null) {
                            rateDialog.dismiss();
                        }
                    }
                });

        rateDialog.show();

    }
}
