/*
 * Binds a list of PDF files to list rows showing name, size and page count, each row with delete,
 * share and open buttons. The three click listeners are built once in the constructor and shared
 * by every row. getView stores the row position as the tag of each button, so a listener can find
 * its file in the shared list. Deleting goes through a confirmation dialog, removes the file from
 * disk and, on success, from the caller's list, then refreshes the rows. Failures in listeners and
 * page counting are caught and printed, and all but the open listener also report them to
 * Crashlytics.
 */
package com.welvirio.pdfscanner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.itextpdf.text.pdf.PdfReader;
import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.util.PdfScanUtils;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("InflateParams")
public class PdfListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<File> files;
    private LayoutInflater inflater;
    /**
     * Holds the most recently built delete confirmation; both dialog buttons dismiss whatever
     * dialog this holds when they run.
     */
    private AlertDialog deleteDialog;

    public PdfListAdapter(Context c, ArrayList<File> res) {
        // The list is kept by reference, so removals here change the caller's list, and the
        // caller's own changes show once notifyDataSetChanged is called.
        files = res;
        context = c;
        inflater = LayoutInflater.from(c);

        deleteListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {
                    // The tag is the Integer set in getView; toString then parseInt turn it back
                    // into an index, and a missing tag throws a NullPointerException that the
                    // outer catch absorbs.
                    final int position = Integer.parseInt(v.getTag().toString());
                    final File file = files.get(position);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            c);
                    builder.setTitle("Delete");
                    // The message is the localized prompt, a line break, then the file name, a
                    // dash and a short size such as 1.2 MB.
                    builder.setMessage(context.getString(R.string.dialog_delete_titel) + "\n" + file.getName() + " - " +
                            Formatter.formatShortFileSize(c, file.length()));
                    // The positive button carries the cancel label and only closes the dialog;
                    // deleting sits on the negative button with the ok label.
                    builder.setPositiveButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                boolean deleted = file.delete();
                                Toast toast = deleted ? Toast.makeText(context, "File was deleted.", Toast.LENGTH_LONG) :
                                        Toast.makeText(context, "File was not deleted.", Toast.LENGTH_LONG);
                                toast.show();
                                // The row is removed only when the file is gone, so a failed
                                // delete keeps the file in view.
                                if (deleted) {
                                    // Removing by the captured position relies on the list not
                                    // changing between opening the dialog and confirming it.
                                    files.remove(position);
                                }
                                // Runs even when nothing was removed, so the rows rebind and each
                                // button tag gets its current position.
                                PdfListAdapter.this.notifyDataSetChanged();
                            } catch (Exception err) {
                                FirebaseCrashlytics.getInstance().recordException(err);
                                err.printStackTrace();
                            }
                            if (deleteDialog != null) {
                                deleteDialog.dismiss();
                            }
                        }
                    });
                    deleteDialog = builder.create();
                    deleteDialog.show();
                } catch (Exception err) {
                    FirebaseCrashlytics.getInstance().recordException(err);
                    err.printStackTrace();

                }
            }
        };
        openListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {
                    final int position = Integer.parseInt(v.getTag().toString());
                    final File file = files.get(position);
                    // Open failures are only printed, not sent to Crashlytics.
                    PdfScanUtils.openPdf(c, file);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        };
        shareListener = new OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {
                    final int position = Integer.parseInt(v.getTag().toString());
                    File pdf = files.get(position);
                    PdfScanUtils.shareFile(c, pdf);
                } catch (Exception err) {
                    FirebaseCrashlytics.getInstance().recordException(err);
                    err.printStackTrace();
                }
            }
        };

    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when a file is removed.
        return position;
    }

    OnClickListener deleteListener;
    OnClickListener openListener;
    OnClickListener shareListener;
    /**
     * Inflates a row only when no recycled view is offered and keeps its child views in a
     * PdfViewHolder tag; recycled rows reuse that holder, so every text, listener and tag is set
     * again on each bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PdfViewHolder viewHolder = null;
        View v = convertView;
        if (v == null) {
            viewHolder = new PdfViewHolder();
            v = inflater.inflate(R.layout.raw_pdf, parent, false);
            viewHolder.nameView = (TextView) v.findViewById(R.id.tvPdfname);
            viewHolder.pagesView = (TextView) v.findViewById(R.id.tvNoOfPage);
            viewHolder.sizeView = (TextView) v.findViewById(R.id.tvPdfSize);
            viewHolder.deleteButton = v.findViewById(R.id.imgDeletePdf);
            viewHolder.shareButton = v.findViewById(R.id.imgSharepdf);
            viewHolder.viewButton = v.findViewById(R.id.imgPdfView);
            v.setTag(viewHolder);
        } else {
            viewHolder = (PdfViewHolder) v.getTag();
        }

        viewHolder.nameView.setText(files.get(position).getName());
        viewHolder.deleteButton.setOnClickListener(deleteListener);

        viewHolder.shareButton.setOnClickListener(shareListener);
        viewHolder.viewButton.setOnClickListener(openListener);

        // The row position is read back by the click listeners
        viewHolder.deleteButton.setTag(position);
        viewHolder.shareButton.setTag(position);
        viewHolder.viewButton.setTag(position);

        viewHolder.sizeView.setText(Formatter.formatShortFileSize(context, files.get(position).length()));
        try {
            // The PDF is opened on every bind to count its pages, on the thread that calls
            // getView; if it cannot be read the page text is cleared, so a recycled row does not
            // keep an old count.
            PdfReader r = new PdfReader(files.get(position).getAbsolutePath());
            // A three-page file shows "3  Page".
            viewHolder.pagesView.setText(r.getNumberOfPages() + "  Page");
            r.close();
        } catch (Exception err) {
            FirebaseCrashlytics.getInstance().recordException(err);
            viewHolder.pagesView.setText("");
            err.printStackTrace();
        }
        return v;
    }
    private static class PdfViewHolder {
        TextView nameView;
        TextView pagesView;
        TextView sizeView;
        ImageView deleteButton;
        ImageView shareButton;
        ImageView viewButton;
    }
}
