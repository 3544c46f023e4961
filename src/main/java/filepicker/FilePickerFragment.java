/*
 * Browses folders kept inside one or more roots and reports a chosen path to the host activity,
 * which must implement Listener. newInstance packs roots, start path, mode and name filter into
 * arguments; onCreate turns them into the roots list and the first folder. show() rebuilds the
 * entries list and its adapter whenever currentDir changes, and taps on those rows move currentDir
 * or report a file. entries and the adapter's names are filled together, so a row position indexes
 * both, and a null entry is the ".." row. The shown folder's path is saved for recreation.
 */
package filepicker;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.ixvofen.babyfeed.R;

/**
 * Lists the folders and the files (those whose name matches the filter) under a root folder, and
 * never leaves it. The root is a path, or "STORAGE_LIST": then the top level lists the storages
 * that the rootStorages bits name (1 the app's own files, 2 the primary shared storage, 4 the
 * other storages). A file is picked by a tap (pick mode); a folder by "Save here" (save mode).
 */
public class FilePickerFragment extends Fragment {
    public static final String STORAGE_LIST = "STORAGE_LIST";

    public interface Listener {
        void onPathChosen(String path, String currentDir);
    }

    private static final String ARG_ROOT_STORAGES = "root_storages";
    private static final String ARG_ROOT_PATH = "root_path";
    private static final String ARG_INIT_PATH = "init_path";
    private static final String ARG_MODE = "mode";
    private static final String ARG_FILTER = "filter";
    private static final String STATE_DIR = "current_dir";

    private Listener listener;
    private final List<File> roots = new ArrayList<>();
    private FilePickerMode mode;
    private String filter;
    /** The folder shown, or null for the list of storages. */
    private File currentDir;
    private final List<File> entries = new ArrayList<>();

    public static FilePickerFragment newInstance(int rootStorages, String rootPath, String initPath, FilePickerMode mode, String filter) {
        Bundle args = new Bundle();
        args.putInt(ARG_ROOT_STORAGES, rootStorages);
        args.putString(ARG_ROOT_PATH, rootPath);
        args.putString(ARG_INIT_PATH, initPath);
        args.putInt(ARG_MODE, mode.ordinal());
        args.putString(ARG_FILTER, filter);
        FilePickerFragment fragment = new FilePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof Listener)) {
            // Failing here, before any view exists, means listener is set for every click handler
            // below.
            throw new ClassCastException(context + " must implement FilePickerFragment.Listener");
        }
        listener = (Listener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        // The mode travels as an ordinal, so reordering FilePickerMode changes what saved
        // arguments mean.
        mode = FilePickerMode.values()[args.getInt(ARG_MODE)];
        // No filter means the regular expression ".*"; show() matches it against the whole file
        // name.
        filter = args.getString(ARG_FILTER) == null ? ".*" : args.getString(ARG_FILTER);
        String rootPath = args.getString(ARG_ROOT_PATH);
        // With neither STORAGE_LIST nor a path, roots stays empty, no start folder passes
        // isInsideRoots and the top level lists nothing.
        if (STORAGE_LIST.equals(rootPath)) {
            roots.addAll(storages(requireContext(), args.getInt(ARG_ROOT_STORAGES)));
        } else if (rootPath != null) {
            roots.add(new File(rootPath));
        }
        // After recreation the saved folder is used instead of the initial path.
        String start = savedInstanceState != null ? savedInstanceState.getString(STATE_DIR) : args.getString(ARG_INIT_PATH);
        // An empty start, or one outside every root, falls back to the top level, so the picker
        // never opens outside its roots.
        currentDir = start == null || start.isEmpty() || !isInsideRoots(new File(start)) ? null : new File(start);
        // With one root there is no storage list worth showing, so the top level is that root; for
        // example rootPath "/x/Backups" with no initPath opens that folder directly.
        if (currentDir == null && roots.size() == 1) currentDir = roots.get(0);
    }

    private static List<File> storages(Context context, int bits) {
        List<File> storages = new ArrayList<>();
        if ((bits & 1) != 0) storages.add(context.getFilesDir());
        if ((bits & 2) != 0) storages.add(Environment.getExternalStorageDirectory());
        if ((bits & 4) != 0) {
            // Index 0 is the primary storage's entry and is skipped; null entries are storages not
            // currently available.
            File[] external = ContextCompat.getExternalFilesDirs(context, null);
            for (int i = 1; i < external.length; i++) {
                if (external[i] != null) storages.add(external[i]);
            }
        }
        return storages;
    }

    private boolean isInsideRoots(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path such as root/../x is
            // judged by where it really lands.
            String path = file.getCanonicalPath();
            for (File root : roots) {
                String rootPath = root.getCanonicalPath();
                // The separator is appended so that root "/a/b" does not accept "/a/bc"; a root
                // already ending in one, such as "/", is used as is.
                if (path.equals(rootPath) || path.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_picker, container, false);
        ListView list = view.findViewById(R.id.file_entries);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                File entry = entries.get(position);
                if (entry == null) {
                    // ".." goes up, to the list of storages above a storage
                    currentDir = roots.contains(currentDir) ? null : currentDir.getParentFile();
                    show();
                } else if (entry.isDirectory()) {
                    currentDir = entry;
                    show();
                } else if (mode == FilePickerMode.FILE_PICKER_MODE_PICKFILE) {
                    // Only pick mode reports a tapped file, together with its folder; in save mode
                    // a file tap is ignored.
                    listener.onPathChosen(entry.getAbsolutePath(), currentDir.getAbsolutePath());
                }
            }
        });
        view.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at the storage list, and this check keeps a null folder
                // from being reported anyway.
                if (currentDir != null) listener.onPathChosen(currentDir.getAbsolutePath(), currentDir.getAbsolutePath());
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The first listing waits for the view, since show() calls requireView().
        show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // At the storage list nothing is saved, so after recreation onCreate finds no folder and
        // opens at the top level.
        if (currentDir != null) outState.putString(STATE_DIR, currentDir.getAbsolutePath());
    }

    /** Lists the current folder: ".." unless at the top, its folders, then its matching files. */
    private void show() {
        entries.clear();
        List<String> names = new ArrayList<>();
        if (currentDir == null) {
            for (File root : roots) {
                entries.add(root);
                names.add(root.getAbsolutePath());
            }
        } else {
            // ".." is left out only at a single root's own folder; with several roots every
            // folder, a root included, leads back up to the storage list.
            if (roots.size() > 1 || !roots.contains(currentDir)) {
                entries.add(null);
                names.add("..");
            }
            File[] files = currentDir.listFiles();
            // listFiles gives null for an unreadable folder or an I/O error, which is then shown
            // as empty.
            if (files == null) files = new File[0];
            // Within one folder, sorting by path sorts by name; folders still come first because
            // they are listed in their own pass.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (file.isFile() && file.getName().matches(filter)) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }
        View view = requireView();
        ((TextView) view.findViewById(R.id.current_path)).setText(currentDir == null ? "" : currentDir.getAbsolutePath());
        ((ListView) view.findViewById(R.id.file_entries)).setAdapter(
                new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        View save = view.findViewById(R.id.save_button);
        // The save button exists only in save mode and is disabled at the storage list, where
        // there is no folder to save into.
        save.setVisibility(mode == FilePickerMode.FILE_PICKER_MODE_SAVEFILE ? View.VISIBLE : View.GONE);
        save.setEnabled(currentDir != null);
    }
}
