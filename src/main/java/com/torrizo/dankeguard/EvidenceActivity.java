/*
 * Gallery of JPEG photos stored in the app's external pictures "evidence" folder, the same folder
 * the alarm screen writes captures into. The view tree is built in code, and refresh rebuilds the
 * two-column grid from the folder on every resume, so new captures show up after returning.
 * Tapping a cell opens a full-size dialog with a confirmed single delete, and the header action
 * wipes every file in the folder after confirmation. Both delete paths call refresh again so the
 * grid, count and empty message follow the folder's contents.
 */
package com.torrizo.dankeguard;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class EvidenceActivity extends FragmentActivity {
    /**
     * Assigned in onCreate, which runs before the first onResume, so refresh always has a folder
     * to list.
     */
    private File evidenceDir;
    private GridLayout grid;
    private TextView emptyText;
    private TextView countText;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildUi assigns grid, emptyText and countText, which refresh needs before it can run.
        setContentView(buildUi());
        evidenceDir=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"evidence");
        evidenceDir.mkdirs();
    }
    @Override protected void onResume(){ super.onResume(); refresh(); }

    private View buildUi(){
        FrameLayout root=new FrameLayout(this);
        ImageView bg=new ImageView(this);bg.setImageResource(R.drawable.danke_guard_bg);bg.setScaleType(ImageView.ScaleType.CENTER_CROP);root.addView(bg,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // A mostly opaque black layer over the background image keeps the white and yellow text
        // readable.
        View shade=new View(this);shade.setBackgroundColor(0xE9000000);root.addView(shade,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        LinearLayout page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(20),dp(42),dp(20),dp(24));root.addView(page,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setOrientation(LinearLayout.HORIZONTAL);
        TextView back=new TextView(this);back.setText("‹");back.setTextColor(Color.WHITE);back.setTextSize(36);back.setGravity(Gravity.CENTER);back.setOnClickListener(v->finish());top.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
        LinearLayout titles=new LinearLayout(this);titles.setOrientation(LinearLayout.VERTICAL);
        TextView title=new TextView(this);title.setText("BLACK BOX // PHOTOS");title.setTextColor(0xFFFFD600);title.setTypeface(null,Typeface.BOLD);title.setTextSize(16);
        countText=new TextView(this);countText.setTextColor(0xAAFFFFFF);countText.setTextSize(10);
        // Zero width with weight 1 lets the titles take all leftover width, pushing the wipe
        // action to the right edge.
        titles.addView(title);titles.addView(countText);top.addView(titles,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        TextView wipe=new TextView(this);wipe.setText("EFFACER");wipe.setTextColor(0xCCFFFFFF);wipe.setTextSize(10);wipe.setPadding(dp(12),dp(10),dp(12),dp(10));wipe.setOnClickListener(v->confirmWipe());top.addView(wipe);
        page.addView(top,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        TextView note=new TextView(this);note.setText("PREUVES LOCALES • AUCUN CLOUD • APPUIE POUR OUVRIR");note.setTextColor(0x99FFFFFF);note.setTextSize(9);note.setPadding(dp(4),dp(12),dp(4),dp(12));
        page.addView(note);

        ScrollView sc=new ScrollView(this);
        grid=new GridLayout(this);
        grid.setColumnCount(2);grid.setPadding(0,0,0,dp(20));
        sc.addView(grid,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        emptyText=new TextView(this);emptyText.setText("AUCUNE PHOTO.\n\nLa Black Box visuelle est vide.");emptyText.setGravity(Gravity.CENTER);emptyText.setTextColor(0xAAFFFFFF);emptyText.setTextSize(14);
        // The scroll view and the empty message share one frame, and refresh shows exactly one of
        // them.
        FrameLayout content=new FrameLayout(this);content.addView(sc,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));content.addView(emptyText,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Zero height with weight 1 makes the content fill whatever height remains below the
        // header and note.
        page.addView(content,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        return root;
    }

    private void refresh(){
        grid.removeAllViews();
        // The extension match is case-insensitive. listFiles returns null when the folder cannot
        // be read, which is replaced by an empty array below.
        File[] files=evidenceDir.listFiles((d,n)->n.toLowerCase(Locale.US).endsWith(".jpg")||n.toLowerCase(Locale.US).endsWith(".jpeg"));
        if(files==null)files=new File[0];
        // Sorted newest first by comparing b before a.
        Arrays.sort(files,(a,b)->Long.compare(b.lastModified(),a.lastModified()));
        // The plural is added only above one, so 0 gives "0 IMAGE" and 2 gives "2 IMAGES".
        countText.setText(files.length+" IMAGE"+(files.length>1?"S":"")+" • STOCKAGE PRIVÉ");
        emptyText.setVisibility(files.length==0?View.VISIBLE:View.GONE);
        grid.setVisibility(files.length==0?View.GONE:View.VISIBLE);
        // Screen width minus 40 dp of page padding and 12 dp of cell margins (two cells, 3 dp each
        // side), halved. For example, 1080 px at density 3 gives (1080−156)/2 = 462 px.
        int w=(getResources().getDisplayMetrics().widthPixels-dp(52))/2;
        for(File f:files){
            LinearLayout cell=new LinearLayout(this);cell.setOrientation(LinearLayout.VERTICAL);cell.setBackgroundResource(R.drawable.photo_cell);cell.setPadding(dp(5),dp(5),dp(5),dp(8));
            GridLayout.LayoutParams gp=new GridLayout.LayoutParams();gp.width=w;gp.height=dp(190);gp.setMargins(dp(3),dp(3),dp(3),dp(3));
            ImageView im=new ImageView(this);im.setScaleType(ImageView.ScaleType.CENTER_CROP);im.setImageURI(Uri.fromFile(f));
            cell.addView(im,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            // The size uses integer division with a floor of 1, so a 500-byte file shows as 1 KB
            // rather than 0.
            TextView meta=new TextView(this);meta.setText(formatDate(f.lastModified())+"  •  "+Math.max(1,f.length()/1024)+" KB");meta.setTextColor(0xAAFFFFFF);meta.setTextSize(9);meta.setPadding(dp(5),dp(6),dp(5),0);cell.addView(meta);
            cell.setOnClickListener(v->showPhoto(f));
            grid.addView(cell,gp);
        }
    }

    private void showPhoto(File file){
        LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setPadding(dp(8),dp(8),dp(8),0);
        ImageView full=new ImageView(this);full.setAdjustViewBounds(true);full.setScaleType(ImageView.ScaleType.FIT_CENTER);full.setImageURI(Uri.fromFile(file));
        box.addView(full,new LinearLayout.LayoutParams(MATCH_PARENT,dp(420)));
        TextView meta=new TextView(this);meta.setText(file.getName()+"\n"+formatDate(file.lastModified())+" • stockage privé Danke Guard");meta.setTextColor(0xCCFFFFFF);meta.setTextSize(11);meta.setPadding(dp(8),dp(8),dp(8),dp(8));box.addView(meta);
        // The delete button gets a null listener here and is rewired in onShow, so pressing it
        // does not dismiss the viewer; only a confirmed delete closes it.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("PREUVE LOCALE").setView(box).setNegativeButton("Fermer",null).setPositiveButton("Supprimer",null).create();
        dialog.setOnShowListener(x->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // After confirmation, the file is deleted, the viewer dismissed and the grid rebuilt,
            // in that order.
            new AlertDialog.Builder(this).setTitle("Supprimer cette photo ?").setMessage("Cette suppression est définitive.").setNegativeButton("Annuler",null).setPositiveButton("Supprimer",(d,w)->{file.delete();dialog.dismiss();refresh();}).show();
        }));
        dialog.show();
    }

    private void confirmWipe(){
        // Files are listed when the action is tapped, not when it is confirmed, and include
        // non-JPEG entries. Only regular files are deleted, so subfolders stay.
        File[] fs=evidenceDir.listFiles();if(fs==null||fs.length==0){Toast.makeText(this,"Black Box photo déjà vide.",Toast.LENGTH_SHORT).show();return;}
        new AlertDialog.Builder(this).setTitle("EFFACER TOUTES LES PHOTOS ?").setMessage("Les preuves locales seront supprimées définitivement. Le journal texte reste intact.").setNegativeButton("Annuler",null).setPositiveButton("Tout effacer",(d,w)->{for(File f:fs)if(f.isFile())f.delete();refresh();Toast.makeText(this,"Photos locales effacées.",Toast.LENGTH_SHORT).show();}).show();
    }
    /**
     * A new French-locale formatter is made for each call and renders the timestamp in device
     * local time.
     */
    private String formatDate(long ts){ return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.FRANCE).format(new Date(ts)); }
    /**
     * Converts dp to pixels with rounding, for example 20 dp at density 2.75 gives 55 px.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
}
