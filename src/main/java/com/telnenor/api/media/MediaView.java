/*
 * Lets the user pick images, GIFs and videos from the device media store in a scrolling list.
 * Setters configure the type, the selection limit, single or multiple choice and name display.
 * show() then inflates the layout, attaches the adapter and, through sync(), loads one page of up
 * to 100 rows from each store. Each accepted file becomes a Media in recentPhotos, and
 * setFilteredMedia narrows that list into filteredMedia, which GalleryAdapter draws. Taps toggle
 * entries in selectedFiles, and notifyAdapter refreshes the rows and, when the tabs are shown,
 * their counts. Set options before show(), because init, the extension filter and the loaders read
 * them then.
 */
package com.telnenor.api.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telnenor.api.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaView extends LinearLayout {

    private final String TAG="MediaView";
    /**
     * When true, each row shows the file name; otherwise the name view is hidden and its text
     * cleared.
     */
    private boolean nameShow = false;
    private boolean multiple = true;
    /**
     * Upper bound on selectedFiles; with 20, a tap on a new item once 20 are chosen is ignored.
     */
    private int maxCount=20;
    /**
     * Decides which loaders run, which extensions pass, whether the tabs show and which filter
     * applies; it is read when show() runs.
     */
    private MediaType types=MediaType.IMAGE;
    /**
     * Guards the one-time inflation and tab setup, so repeated show() calls don't add the tabs
     * again.
     */
    private boolean init =false;

    /**
     * Page counters start at -1 so the first load increments them to page 0, offset 0; each limit
     * is the row cap for one query.
     */
    private int videoPage=-1;
    private int videoLimit=100;
    private int imagePage=-1;
    private int imageLimit=100;
    /**
     * Filled from types on first use and reused afterwards, so changing the type later keeps the
     * first list.
     */
    List<String> extensions =new ArrayList<>();
    TabLayout tabLayout;
    /**
     * True while a row is being bound and before the first bind has finished; notifyAdapter skips
     * notifyDataSetChanged in both cases.
     */
    private boolean onBind = true;



    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setNameShow(boolean nameShow) {
        this.nameShow = nameShow;
    }

    public void setType(MediaType type) {
        this.types = type;
    }

    /**
     * Turning single choice on forces maxCount to 1; turning it back on leaves maxCount at 1 until
     * setMaxCount is called.
     */
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
        if (!multiple){
            setMaxCount(1);
        }

    }

    public  void setIMAGE(){
        types=MediaType.IMAGE;
    }

    public  void setVIDEO(){
        types=MediaType.VIDEO;

    }

    public void setALL(){
        types=MediaType.ALL;

    }

    public void setALL_IMAGE() {
        types=MediaType.ALL_IMAGE;

    }

    public void setGIF(){
        types=MediaType.GIF;
    }

    /**
     * The layout follows count: 3 gives a three-column grid, while 1, 0 or a negative value give
     * one horizontal row.
     */
    public void show(int count){
        if (count>1){
            showGrid(count);
        }else {
            showLinear();
        }
    }


    private void showLinear() {
        init();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        galery_items.setLayoutManager(layoutManager);
        notifyAdapter();

    }

    private void showGrid(int count) {
        init();
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),count);
        galery_items.setLayoutManager(layoutManager);
        notifyAdapter();
    }


    /**
     * Runs on every show(). Only the first call inflates the layout and adds the image and video
     * tabs. Each call reattaches the adapter and scroll listener, sets tab visibility and the
     * filter from types, and loads media if none is held yet.
     */
    private void init(){
        if (!init){
            inflate(getContext(),R.layout.fragment_get_media,this);
            galery_items = findViewById(R.id.galery_items);
            tabLayout = findViewById(R.id.tabs);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.item_image));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.item_video));
            // Tab 0 shows images and GIFs together, and tab 1 shows videos.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition()==0){
                        setFilteredMedia(MediaType.ALL_IMAGE);
                    }else{
                        setFilteredMedia(MediaType.VIDEO);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

        }
        init=true;

        Log.d(TAG, "init: ");
        galery_items.setAdapter(galleryAdapter);
        // Each scroll state change refreshes the rows and tab counts through notifyAdapter.
        galery_items.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                notifyAdapter();
            }
        });
        // The tabs are shown only for ALL, where they split images from videos.
        if (types.equals(MediaType.ALL)){
            tabLayout.setVisibility(View.VISIBLE);
        }else{
            tabLayout.setVisibility(View.GONE);
        }

        // ALL starts on the image tab's filter, matching the first tab being selected; other types
        // filter by themselves. On the first show this runs on an empty list, and the loaders
        // rebuild it afterwards.
        if (types.equals(MediaType.ALL)){
            setFilteredMedia(MediaType.ALL_IMAGE);
        }else if (tabLayout.getVisibility()==View.GONE){
        setFilteredMedia(types);
        }

        // Reapplied here so single choice caps the selection at 1 even if maxCount was changed
        // after setMultiple.
        if (!multiple){
            setMaxCount(1);
        }


        sync();

        Log.d(TAG, "syncAll: "+recentPhotos.size());
    }

    /**
     * Rebuilds the visible list from recentPhotos. ALL copies everything, VIDEO, IMAGE and GIF
     * keep their own type, and ALL_IMAGE keeps images and GIFs. The result is sorted by Media's
     * own ordering.
     */
    private void setFilteredMedia(MediaType mediaType) {
        // Cleared first, so each call replaces the list; with 3 images, 1 GIF and 2 videos loaded,
        // ALL_IMAGE yields 4 items and VIDEO yields 2.
        filteredMedia.clear();
        if (mediaType.equals(MediaType.ALL)){
            filteredMedia.addAll(recentPhotos);
        }else {
            for (int i = 0; i < recentPhotos.size(); i++) {
                if (mediaType!=MediaType.ALL_IMAGE){
                    if (recentPhotos.get(i).getType() == mediaType) {
                        filteredMedia.add(recentPhotos.get(i));
                    }
                } else if (mediaType.equals(MediaType.ALL_IMAGE)) {
                    if (recentPhotos.get(i).getType() == MediaType.IMAGE || recentPhotos.get(i).getType() == MediaType.GIF) {
                        filteredMedia.add(recentPhotos.get(i));
                    }
                }
            }
        }
        Collections.sort(filteredMedia);
        notifyAdapter();
    }

    /**
     * Loads only while recentPhotos is empty, so later show() calls reuse what is held; videos are
     * added first, then images, then the whole list is sorted.
     */
    private void sync() {
        if (recentPhotos.size()==0){
            recentPhotos =new ArrayList<>();
            getAllVideo();
            getAllImage();
            Collections.sort(recentPhotos);
        }
    }

    private void notifyAdapter(){

        Log.d(TAG, "notifyAdapter: recentPhotos "+recentPhotos.size());
        Log.d(TAG, "notifyAdapter: filteredMedia "+filteredMedia.size());
        // Skipped during a bind, because RecyclerView rejects data-set notifications while it is
        // binding or laying out rows.
        if (!onBind)
        galleryAdapter.notifyDataSetChanged();
        if (tabLayout.getVisibility()==View.VISIBLE){
            // GIFs count toward the image tab; with 2 images and 1 GIF selected, the image label
            // gets " (3)", and with no videos the video label stays bare.
            int image = getSelectedImages().size()+getSelectedGifs().size();
            int video = getSelectedVideos().size();

            String imageLabel = getContext().getString(R.string.item_image)+ (image>0?" ("+image +")":"");
            String videoLabel = getContext().getString(R.string.item_video)+(video>0?" ("+video+")":"");
            tabLayout.getTabAt(0).setText(imageLabel);
            tabLayout.getTabAt(1).setText(videoLabel);
        }
    }



    /**
     * A finish flag turns true once a page adds no accepted file, which stops further loading of
     * that kind; a loading flag marks a query in progress for notifyControl.
     */
    private boolean isVideoFinish=false;
    private boolean isImageFinish=false;

    private boolean isVideoLoading=false;
    private boolean isImageLoading=false;
    /**
     * Runs only for ALL or VIDEO. The Runnable is called directly, so both queries run on the
     * calling thread before this method returns.
     */
    private void getAllVideo() {

        if (types!=MediaType.ALL&&types!=MediaType.VIDEO){
            return;
        }
        if (isVideoFinish){
            isVideoLoading=false;
            return;
        }
        // Assumed finished until an accepted file proves otherwise, so a page that adds nothing
        // ends video loading.
        isVideoFinish =true;
        isVideoLoading=true;

        new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "getAllVideo run: ");
                String[] projection = new String[]{
                        MediaStore.Video.Media.DATA+"", MediaStore.Images.Media._ID+""};




                // Page 0 reads rows 0 to 99 and page 1 reads rows 100 to 199; LIMIT and OFFSET are
                // carried in the sort-order string, highest _ID first.
                videoPage ++;
                int start = videoPage*videoLimit;

                // The internal and external stores are queried with the same offset, so one page
                // can add up to 200 files.
                Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                        projection,//Which columns to return
                        null,       // Return all rows
                        null,
                        MediaStore.Images.Media._ID+" DESC Limit "+videoLimit +" offset "+start);

                Cursor c = getContext().getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,//Which columns to return
                        null,       // Return all rows
                        null,
                        MediaStore.Images.Media._ID+" DESC Limit "+videoLimit +" offset "+start);

                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    File file = new File(path);
                    // Files over 100 MB, or without an extension from getExtensions, are skipped.
                    if (videoControl(file.getName(),file.length())){
                        isVideoFinish =false;
                        addRecentPhotos(file);
                    }
                }
                cursor.close();

                while (c.moveToNext()) {
                    String path = c.getString(c.getColumnIndex("_data"));
                    File file = new File(path);
                    if (videoControl(file.getName(),file.length())){
                        isVideoFinish =false;
                        addRecentPhotos(file);
                    }
                }
                c.close();

                // Cleared before notifyControl, so the filtered list is rebuilt once this loader
                // is done.
                isVideoLoading=false;
                notifyControl();

            }
        }.run();
    }

    /**
     * Runs for every type except VIDEO and uses the same paging and both stores as getAllVideo,
     * but with a 50 MB size cap.
     */
    private void getAllImage() {

        if (types==MediaType.VIDEO){
            return;
        }
        if (isImageFinish){
            isImageLoading=false;
            return;
        }
        // As with videos, this stays true only if the page adds no accepted file.
        isImageFinish =true;
        isImageLoading=true;

        new Runnable() {
            @Override
            public void run(){

                Log.d(TAG, "getAllImage run: ");

                String[] projection = new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media._ID,};





                // With a limit of 100, page 2 starts at offset 200.
                imagePage ++;
                int start = imagePage*imageLimit;
                Cursor cursor = getContext().getContentResolver().query(
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        projection,//Which columns to return
                        null,       // Return all rows
                        null,
                        MediaStore.Images.Media._ID+" DESC Limit "+imageLimit +" offset "+start);

                Cursor c = getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,//Which columns to return
                        null,       // Return all rows
                        null,
                        MediaStore.Images.Media._ID+" DESC Limit "+imageLimit +" offset "+start);

                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    File file = new File(path);
                    if (imageControl(file.getName(),file.length())){
                        isImageFinish =false;
                        addRecentPhotos(file);
                    }
                }
                cursor.close();

                while (c.moveToNext()) {
                    String path = c.getString(c.getColumnIndex("_data"));
                    File file = new File(path);
                    if (imageControl(file.getName(),file.length())){
                        isImageFinish =false;
                        addRecentPhotos(file);
                    }
                }
                c.close();
                isImageLoading=false;
                notifyControl();

            }
        }.run();
    }

    private void notifyControl() {
        Log.d(TAG, "notifyControl: "+(!(isImageLoading || isVideoLoading)));
        // The visible list is rebuilt only when neither loader is marked busy; ALL shows its first
        // tab, images and GIFs.
        if (!(isImageLoading || isVideoLoading)){
            Log.d(TAG, "notifyControl: asdasda");
            setFilteredMedia(types.equals(MediaType.ALL) ? MediaType.ALL_IMAGE : types);
        }
    }

/**
 * Holds every accepted file from both loaders, unfiltered; sync treats an empty list as not yet
 * loaded.
 */
List<Media> recentPhotos=new ArrayList<>();
    /**
     * Wraps the file with its name, path, a file Uri for Glide and its last-modified time.
     */
    private void addRecentPhotos(File file){

        recentPhotos.add(new Media(file.getName(),file.getPath(),Uri.fromFile(file),file.lastModified()));
}



    /**
     * Returns the cached list once it has entries. IMAGE leaves out gif, ALL_IMAGE adds gif, ALL
     * adds gif and mp4, and VIDEO allows mp4 only.
     */
    private List<String> getExtensions(){
        if (extensions.size()>0){
            return extensions;
        }
        if (types.equals(MediaType.IMAGE)){
            extensions.add("jpg");
            extensions.add("jpeg");
            extensions.add("png");
            extensions.add("bmp");
        } else if (types.equals(MediaType.VIDEO)) {
            extensions.add("mp4");

        }else if (types.equals(MediaType.GIF)) {
            extensions.add("gif");

        }else if (types.equals(MediaType.ALL)) {
            extensions.add("jpg");
            extensions.add("jpeg");
            extensions.add("png");
            extensions.add("bmp");
            extensions.add("mp4");
            extensions.add("gif");


        }else if (types.equals(MediaType.ALL_IMAGE)) {
            extensions.add("jpg");
            extensions.add("jpeg");
            extensions.add("png");
            extensions.add("bmp");
            extensions.add("gif");
        }



        return extensions;

    }

    /**
     * Sizes are compared in whole kilobytes. With maxMb 50 the cap is 51200 KB: 52,429,823 bytes
     * divide to 51200 and pass, while 52,429,824 bytes give 51201 and fail.
     */
    private boolean control(String name,Long size,int maxMb){
        if (size/1024>(maxMb*1024)){

            return false;
        }

        try {
            // Names of 5 characters or fewer are rejected, so "a.jpg" fails while "ab.jpg" passes.
            if (name.length()>5){
                // The extension, the text after the name's last dot, is matched
                // case-insensitively.
                for (int i = 0; i <getExtensions().size() ; i++) {
                    // Without a dot, lastIndexOf gives -1 and the whole name is compared, so
                    // "photojpg" fails.
                    String endName= name.substring(name.lastIndexOf('.')+1);
                    if (endName.toLowerCase().equals(getExtensions().get(i).toLowerCase()))return true;

                }
                return false;
            }
            return false;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Images are capped at 50 MB and videos at 100 MB.
     */
    private boolean imageControl(String name,Long size){

        return control(name,size,50);

    }

    private boolean videoControl(String name,Long size){

        return control(name,size,100);
    }

    /**
     * True when the selection is full: with maxCount 20 and 20 chosen, 20-20 is 0, so nothing more
     * is added; a maxCount of 0 or less blocks every addition.
     */
    private boolean maxMediaControl(){
        return maxCount-selectedFiles.size()<=0;
    }


    /**
     * selected codes
     */
    public List<Media> getSelectedFiles() {
        // Returns the view's own list, not a copy, so callers that modify it change the selection
        // directly.
        return selectedFiles;
    }


    /**
     * Builds a new list on each call holding only IMAGE entries; GIFs and videos have their own
     * getters.
     */
    public List<Media> getSelectedImages() {
        List<Media> selectedImages =new ArrayList<>();
        for (int i = 0; i <selectedFiles.size() ; i++) {
            if (selectedFiles.get(i).getType().equals(MediaType.IMAGE))selectedImages.add(selectedFiles.get(i));
        }
        return selectedImages;
    }

    public List<Media> getSelectedGifs() {
        List<Media> selectedGifs =new ArrayList<>();
        for (int i = 0; i <selectedFiles.size() ; i++) {
            if (selectedFiles.get(i).getType().equals(MediaType.GIF))selectedGifs.add(selectedFiles.get(i));
        }
        return selectedGifs;
    }

    public List<Media> getSelectedVideos() {
        List<Media> selectedVideos =new ArrayList<>();
        for (int i = 0; i <selectedFiles.size() ; i++) {
            if (selectedFiles.get(i).getType().equals(MediaType.VIDEO))selectedVideos.add(selectedFiles.get(i));
        }
        return selectedVideos;
    }

    /**
     * Chosen media in tap order, matched by file path.
     */
    private List<Media> selectedFiles=new ArrayList<>();

    /**
     * The rows the adapter shows; setFilteredMedia replaces its contents.
     */
    private List<Media> filteredMedia=new ArrayList<>();

    final GalleryAdapter galleryAdapter=new GalleryAdapter();
    RecyclerView galery_items;
    /**
     * Toggles a media item by path: a new path is added unless the limit is reached, and a path
     * already chosen is removed.
     */
    private void selected(Media media){

        // Single choice clears first, so the lookup below finds no match and a tap replaces the
        // choice, including a tap on the item already chosen.
        if (!multiple){
            selectedFiles.clear();
        }

        int index=-1;
        // Scans the whole list, so index ends on the last matching entry.
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (selectedFiles.get(i).getPath().equals(media.getPath())){
                index=i;
            }
        }

        if (index==-1){
            if (maxMediaControl()){
                return;
            }
            selectedFiles.add(media);
        }else{
            selectedFiles.remove(index);
        }
        notifyAdapter();



    }

    /**
     * Checks by path whether a file is selected, stopping at the first match; binding uses it to
     * draw the checked state.
     */
    private boolean isThere(String fileName){
        boolean isContinue=false;
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (selectedFiles.get(i).getPath().equals(fileName)){
                isContinue=true;
                break;            }
        }
        return isContinue;
    }

    public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d(TAG, "onCreateViewHolder: ");


            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Raised for the whole bind and lowered at its end, so any notifyAdapter call in
            // between skips notifyDataSetChanged.
            onBind=true;


            final Media data = filteredMedia.get(position);


            if (nameShow) {
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(data.getName());
            } else {
                holder.name.setVisibility(View.GONE);
                holder.name.setText("");

            }


            // Type badges appear only for ALL and ALL_IMAGE, where kinds are mixed; a single-type
            // list never shows them.
            if (types.equals(MediaType.ALL)||types.equals(MediaType.ALL_IMAGE)){
                if (data.getType().equals(MediaType.GIF)){
                    holder.type.setImageResource(R.drawable.gif);
                    holder.type.setVisibility(View.VISIBLE);
                }else if (data.getType().equals(MediaType.VIDEO)){
                    holder.type.setImageResource(R.drawable.play);
                    holder.type.setVisibility(View.VISIBLE);
                }else{
                    holder.type.setVisibility(View.GONE);
                }
            }else {
                holder.type.setVisibility(View.GONE);
            }
            // Selected rows get a tinted background and a visible ticked box; unselected rows show
            // an empty box only in multiple mode.
            if (isThere(data.getPath())) {
                holder.mView.setBackgroundColor(Color.parseColor("#3700A8FF"));
                holder.checkBox.setChecked(true);
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.mView.setBackgroundColor(Color.TRANSPARENT);
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(multiple?View.VISIBLE:View.GONE);
            }


            // Glide loads the file Uri cropped to the cell and shows a placeholder drawable while
            // it loads.
            Glide.with(getContext())
                    .load(data.getUri())
                    .centerCrop()
                    .placeholder(R.drawable.trans_16_16)
                    .into(holder.image);
            // The listener captures this row's Media, so rebinding the holder installs a listener
            // for the new item.
            holder.mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected(data);
                }
            });


            if (!(isVideoLoading||isImageLoading)) {
                if (isImageFinish&&isVideoFinish){

                }else{
                    if (filteredMedia.size()>2){
                        if (position>filteredMedia.size()-10){
                            Log.d(TAG, "onBindViewHolder: filteredMedia.size() = "+filteredMedia.size());
                        }
                    }
                }

            }
            onBind=false;
        }

        @Override
        public int getItemCount() {
            // The count follows filteredMedia, so the tab filter and the loaders change what is
            // drawn.
            return filteredMedia.size();
        }
        // VH
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView name;
            public final ImageView image;
            public final ImageView type;
            public final CheckBox checkBox;


            /**
             * Looks up the child views once per inflated row so that each later bind reuses them.
             */
            public ViewHolder(View view) {
                super(view);
                mView = view;
                name = view.findViewById(R.id.nma);
                image = view.findViewById(R.id.img);
                type = view.findViewById(R.id.type);
                checkBox = view.findViewById(R.id.checkBox);


            }
        }
    }




    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Log.d(TAG, "onWindowVisibilityChanged: "+visibility);

    }


    /**
     * The constructors only pass through to LinearLayout, and nothing is inflated until show() is
     * called.
     */
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
