/*
 * Process-wide singleton holding the picker's settings and current selection. FilePickerBuilder
 * writes the settings and the picker screens read them. Photos and files sit in separate lists
 * chosen by mediaType 1 or 2, and maxCount caps their combined size, with -1 meaning no cap.
 * setMaxCount resets the selection, the file types and the cap first, so it must come before
 * addFileType or initDefaultFileTypes, or those types are lost. State lasts until reset() or the
 * end of the process.
 */
package com.belnoro.chat.filepicker;

import com.belnoro.chat.R;
import com.belnoro.chat.filepicker.models.FileType;
import com.belnoro.chat.filepicker.models.sort.SortMode;
import com.belnoro.chat.filepicker.utils.Orientation;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class FilePickerConfig {

    /**
     * -1 means no limit. Any other value is the most photos plus files that addSelected will
     * accept.
     */
    private int maxCount = -1;
    private boolean multiSelect;
    private boolean allowCamera;
    private boolean showMetadata = true;
    private boolean showHidden = true;
    private boolean enableHome = true;
    private int cameraIcon = R.drawable.chat_filepicker_ic_camera;
    private SortMode sortMode = SortMode.none;
    private int theme = R.style.LibAppTheme;
    private String subTitle = null;
    /**
     * Read only by isUnlimited, which also requires maxCount to be -1.
     */
    private boolean unlimited = false;
    private Orientation orientation = Orientation.UNSPECIFIED;
    private boolean enableSearch = true;

    /**
     * Set by FilePickerBuilder to the app package name plus ".provider" before the picker starts;
     * null until then.
     */
    private String authority;

    private ArrayList<String> selectedPhotos = new ArrayList<>();
    private ArrayList<String> selectedFiles = new ArrayList<>();

    /**
     * The LinkedHashSet keeps insertion order and drops a FileType equal to one already present,
     * by FileType's own equality.
     */
    private LinkedHashSet<FileType> fileTypes = new LinkedHashSet<>();

    /**
     * Created eagerly once, and getInstance returns this same object. Settings from one picker
     * launch therefore carry into the next unless they are changed.
     */
    private static FilePickerConfig instance = new FilePickerConfig();

    private FilePickerConfig() {
    }

    public static FilePickerConfig getInstance() {
        return instance;
    }

    public void setMaxCount(int maxCount) {
        // reset runs first, so this also clears the selection and the file types before storing
        // the new cap.
        reset();
        this.maxCount = maxCount;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public void setAllowCamera(boolean allowCamera) {
        this.allowCamera = allowCamera;
    }

    /**
     * Appends six groups in display order: PDF, DOC, PPT, XLS, TXT, then OTHER for the remaining
     * extensions.
     */
    public void initDefaultFileTypes() {
        String[] pdfExt = {"pdf"};
        fileTypes.add(new FileType("PDF",pdfExt,R.drawable.chat_filepicker_icon_file_pdf));
        String[] docExt = {"doc", "docx", "dot", "dotx"};
        fileTypes.add(new FileType("DOC",docExt,R.drawable.chat_filepicker_icon_file_doc));

        String[] pptExt = {"ppt", "pptx"};
        fileTypes.add(new FileType("PPT",pptExt,R.drawable.chat_filepicker_icon_file_ppt));

        String[] xlsExt = {"xls", "xlsx"};
        fileTypes.add(new FileType("XLS",xlsExt,R.drawable.chat_filepicker_icon_file_xls));

        String[] textExt = {"txt"};
        fileTypes.add(new FileType("TXT",textExt,R.drawable.chat_filepicker_icon_file_unknown));

        String[] othersExt = {"rtf","xps","key","numbers","pages","csv"};
        fileTypes.add(new FileType("OTHER",othersExt,R.drawable.chat_filepick_qipa));

    }

    public void addFileType(FileType fileType){
        fileTypes.add(fileType);
    }

    public ArrayList<FileType> getFileTypes() {
        // Returns a copy in insertion order, so callers cannot change the set through it.
        return new ArrayList<>(fileTypes);
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    // mediaType: 1 = photo, 2 = file
    public void addSelected(String path,int mediaType){
        // A null path is ignored rather than stored.
        if (path == null) {
            return;
        }
        // At the cap, nothing is added and nothing reports it. With maxCount 3 and 2 photos plus 1
        // file already selected, the next call is dropped.
        if (canSelectMore()){

            // A path already in its list is skipped, so it is never counted twice. A mediaType
            // other than 1 or 2 adds nothing.
            if (!selectedPhotos.contains(path) && mediaType == 1){
                selectedPhotos.add(path);
            } else if (!selectedFiles.contains(path) && mediaType == 2){
                selectedFiles.add(path);
            }
        }

    }

    public void addAllSelected(ArrayList<String> selectedPaths,int mediaType){
        // Each path goes through addSelected, so nulls, duplicates and the cap apply one by one,
        // and once the cap is reached the remaining paths are dropped.
        for (int index = 0; index < selectedPaths.size(); index++) {
            addSelected(selectedPaths.get(index),mediaType);
        }
    }

    public void removeSelected(String path,int mediaType){
        // Unknown paths and any mediaType other than 1 or 2 leave both lists unchanged.
        if (mediaType == 1 && selectedPhotos.contains(path)) {
            selectedPhotos.remove(path);
        } else if (mediaType == 2 && selectedFiles.contains(path)){
            selectedFiles.remove(path);
        }
    }

    public void removeSelectedPhotos(ArrayList<String> paths) {
        // Removes every matching path from the photo list only; the file list is untouched.
        selectedPhotos.removeAll(paths);
    }

    public void clearSelected(){
        selectedPhotos.clear();
        selectedFiles.clear();
    }

    public int getSelectedCount(){
        // The cap is shared between both lists, so 1 photo and 2 files count as 3.
        return selectedPhotos.size() + selectedFiles.size();
    }

    public ArrayList<String> getSelectedPhotos(){
        // Returns the live list rather than a copy, so a caller's edits skip the null, duplicate
        // and cap checks in addSelected.
        return selectedPhotos;
    }

    public ArrayList<String> getSelectedFiles(){
        return selectedFiles;
    }

    public boolean canSelectMore(){
        // -1 always allows more. Any other value is compared against the combined count, so
        // maxCount 0 never allows a selection.
        if (maxCount == -1){
            return true;
        } else {
            return getSelectedCount() < maxCount;
        }
    }

    /**
     * Clears both selections and the file types and restores the -1 cap. Theme, flags, authority
     * and orientation keep their values.
     */
    public void reset(){
        selectedFiles.clear();
        selectedPhotos.clear();
        fileTypes.clear();
        maxCount = -1;
    }

    public int getTheme() {
        return theme;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public boolean isEnableHome() {
        return enableHome;
    }

    public boolean isAllowCamera() {
        return allowCamera;
    }

    public boolean isShowMetadata() {
        return showMetadata;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public String getAuthority() {
        return authority;
    }

    public int getCameraIcon() {
        return cameraIcon;
    }

    public boolean isEnableSearch() {
        return enableSearch;
    }

    public boolean isUnlimited() {
        // True only when the cap is -1 and the unlimited flag is also set.
        return maxCount == -1 && unlimited;
    }

    public SortMode getSortMode() {
        return sortMode;
    }
}
