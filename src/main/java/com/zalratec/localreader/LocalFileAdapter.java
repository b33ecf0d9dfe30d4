/*
 * Backs a list for picking text files to import. It shows the .txt files and subfolders of one
 * folder, marks files whose absolute path already belongs to a stored book, and offers a checkbox
 * for the rest. The caller owns the set of checked row positions, which index into fileList as
 * rebuilt by loadDirectory or setFileList. Each rebuild recomputes newFileCount as the listed
 * files not yet on the shelf.
 */
package com.zalratec.localreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.suku.book.R;
import com.utils.TaskUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import unnamed.LocalBook;

/**
 * 本地书籍导入中选取文件的Adapter
 */
public class LocalFileAdapter extends BaseAdapter {

    private ArrayList<File> fileList;
    private List<LocalBook> bookList;
    private LayoutInflater inflater;
    private Context context;
    private int newFileCount;
    private Set<Integer> checkedPositions;

    /**
     * Accepts names ending in .txt in any letter case, and any subdirectory. The same filter
     * counts a folder's entries.
     */
    private FilenameFilter txtFilter = new FilenameFilter() {

        public boolean accept(File dir, String filename) {
            File sel = new File(dir.getAbsolutePath() + "/" + filename);
            return filename.toLowerCase().endsWith(".txt") || sel.isDirectory();
        }
    };

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    /**
     * bookList is assigned before loadDirectory because isInShelf reads it while the folder is
     * loaded.
     */
    public LocalFileAdapter(Context context, File file, List<LocalBook> bookList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.bookList = bookList;
        this.loadDirectory(file);
    }

    /**
     * Starts with an empty list, to be filled by loadDirectory or setFileList.
     */
    public LocalFileAdapter(Context context, List<LocalBook> bookList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.bookList = bookList;
        fileList = new ArrayList<>();
    }

    public int getNewFileCount() {
        return newFileCount;
    }

    /**
     * Plain files come first in listFiles order, unsorted, followed by directories sorted by
     * lower-cased path. A folder that cannot be listed leaves the list empty. Observers are not
     * notified here.
     */
    public void loadDirectory(File file) {
        newFileCount = 0;
        if(fileList == null) {
            fileList = new ArrayList<>();
        } else {
            fileList.clear();
        }
        //获取path目录下所有的文件和目录
        File[] files = file.listFiles(txtFilter);
        if(files != null) {
            List<File> directoryList = new ArrayList<>();
            for(File f : files) {
                if(f.isFile()) {
                    fileList.add(f);
                    if(!this.isInShelf(f)) {
                        newFileCount ++;
                    }
                } else {
                    directoryList.add(f);
                }
            }
            Collections.sort(directoryList, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    return comparePaths(file1, file2);
                }

                public int comparePaths(File file1, File file2) {
                    String path1 = file1.getPath().toLowerCase();
                    String path2 = file2.getPath().toLowerCase();
                    return path1.compareTo(path2);
                }
            });

            fileList.addAll(directoryList);
        }
    }

    /**
     * Clears the checked set, so setCheckedPositions must have been called first.
     */
    public void setBookList(List<LocalBook> bookList) {
        this.bookList = bookList;
        checkedPositions.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Counts only plain files that are not on the shelf, and does not notify observers.
     */
    public void setFileList(ArrayList<File> localFiles) {
        newFileCount = 0;
        fileList.clear();
        fileList.addAll(localFiles);
        for(File file : fileList) {
            if(file.isFile() && !this.isInShelf(file)) newFileCount ++;
        }
    }

    /**
     * Keeps the caller's own set, so bindView sees later changes and setBookList empties it for
     * the caller too.
     */
    public void setCheckedPositions(Set<Integer> checkedPositions) {
        this.checkedPositions = checkedPositions;
    }

    public ArrayList<File> getFileList() {
        return fileList;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public File getFile(int position) {
        return fileList.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FileViewHolder holder;
        if(view == null) {
            view = inflater.inflate(R.layout.localbook_file_item,
                    viewGroup, false);
            holder = new FileViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (FileViewHolder) view.getTag();
        }

        File file = fileList.get(position);
        this.bindView(holder, file, position);
        return view;
    }

    private void bindView(FileViewHolder holder, File file, int position) {

        // isFile decides the row kind. Anything that is not a plain file is shown as a folder with
        // its count of .txt files and subfolders.
        boolean isTxtFile = file.isFile();
        holder.iconView.setImageResource(isTxtFile ? R.drawable.ic_file_txt : R.drawable.ic_file_folder);
        //显示文件名称
        holder.nameView.setText(isTxtFile ? this.displayName(file) : file.getName());

        //设置文件大小或子文件数
        if(isTxtFile) {
            holder.infoView.setText(context.getString(R.string.txt_file_label) + " / " + TaskUtils.formatFileSize(file.length()));

            // Files already on the shelf show the status text instead of a checkbox.
            if(isInShelf(file)) {
                holder.checkBox.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);

                if(checkedPositions != null) {
                    // The checked state is set from the position set on each bind, since a
                    // recycled row keeps its last value.
                    holder.checkBox.setChecked(checkedPositions.contains(position));
                }
            }
        } else {
            holder.infoView.setText(context.getString(R.string.file_sub_number, countChildFiles(file)));
            holder.checkBox.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);
        }


    }

    private String displayName(File file) {
        //显示文件名称
        int pos = file.getName().lastIndexOf(".");
        return pos > 0 ? file.getName().substring(0, pos) : file.getName();
    }

    /**
     * Linear scan comparing each stored path with this file's absolute path, exact and
     * case-sensitive.
     */
    private boolean isInShelf(File file) {
        for (LocalBook b : bookList) {
            if (b.getBookPath().equals(file.getAbsolutePath())) {
                return true;
            }
        }

        return false;
    }

    private int countChildFiles(File file) {
        File[] files = file.listFiles(txtFilter);
        return files == null ? 0 : files.length;
    }

    /**
     * Caches the row's child views, so findViewById runs once per inflated row.
     */
    public class FileViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView infoView;
        CheckBox checkBox;
        TextView statusView;

        public FileViewHolder(View view) {
            iconView = (ImageView)view.findViewById(R.id.file_icon);
            nameView = (TextView)view.findViewById(R.id.file_name);
            infoView = (TextView)view.findViewById(R.id.info_1);

            checkBox = (CheckBox)view.findViewById(R.id.check_box);
            statusView = (TextView)view.findViewById(R.id.text_view_status);
        }
    }
}
