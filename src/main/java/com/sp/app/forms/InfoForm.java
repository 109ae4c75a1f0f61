package com.sp.app.forms;

import com.sp.app.AppSettings;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.list.ItemListForm;

/**
 * Picture picker for message attachments (JSR-75). It lists the file system roots, then the
 * folders and image files of the opened folder; each row keeps its file URL as the description.
 * The bytes of the chosen image go to the host with event 0, and null goes when the picker is
 * left from the roots list. The host makes itself current again.
 */
public final class InfoForm extends ItemListForm implements Runnable {

  private MenuButton openButton = new MenuButton(strings.getMessage(237));

  /**
   * Ends every folder name in a file URL.
   */
  private String separator = null;

  /**
   * URL of the folder shown, null while the roots are listed.
   */
  private String path = null;

  /**
   * What the worker thread opens next: null for the roots, a folder URL, or a file URL.
   */
  private String pending = null;

  private String attachmentName = null;

  public InfoForm(String separator) {
    super(null, strings.getMessage(196));
    this.separator = separator;

    buttonBar = new LeftRightButtonPanel();
    buttonBar.addItem(openButton);
    buttonBar.setListener(this);
  }

  /**
   * Shows the picker at the folder opened last (the roots the first time) for the given host.
   */
  public final void pickAttachment(FormHost host) {
    listener = host;
    app.getDisplay().setCurrent(this);
    load(path);
  }

  /**
   * Name of the last picked file.
   */
  public final String getAttachmentName() {
    return attachmentName;
  }

  /**
   * Sets pending before starting the worker, because run reads the URL from pending as its first
   * step.
   */
  private void load(String url) {
    pending = url;
    progressBar.setVisible(true);
    repaint();
    new Thread(this).start();
  }

  public final void run() {
    String url = pending;
    try {
      // A null URL lists the roots, and a URL ending in the separator lists a folder. Any other
      // URL is read as a picture file.
      if (url == null || url.endsWith(separator)) {
        Vector rows = new Vector(5);
        if (url == null) {
          for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements(); ) {
            String root = (String) e.nextElement();
            rows.addElement(new String[] {root, "file:///" + root});
          }
        } else {
          FileConnection folder = (FileConnection) Connector.open(url, Connector.READ);
          for (Enumeration e = folder.list(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            String lower = name.toLowerCase();
            // Only folders and pictures are listed
            if (name.endsWith(separator) || lower.endsWith(".png")
                || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
              // Entries ending in the separator are folders, so opening their URL lists again
              // instead of reading a file.
              rows.addElement(new String[] {name, url + name});
            }
          }
          folder.close();
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        // The path changes only after the listing succeeded, so a failed open leaves the shown
        // folder and back still working.
        path = url;
        setItemsFromArray(table);
        repaint();
      } else {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        // The whole file is read into one array sized by fileSize. The loop stops when the array
        // is full or the stream reports no more bytes.
        byte[] data = new byte[(int) file.fileSize()];
        InputStream in = file.openInputStream();
        int count = 0;
        int read = 0;
        while (count < data.length && (read = in.read(data, count, data.length - count)) > 0) {
          count += read;
        }
        in.close();
        attachmentName = file.getName();
        file.close();
        progressBar.setVisible(false);
        // The picker is hidden before the host gets the bytes, because the host makes itself
        // current.
        markHidden();
        listener.handleEvent(0, data);
      }
    } catch (Exception e) {
      // On any failure the list stays as it was and only the progress bar goes away.
      if (AppSettings.debugEnabled)
        AppSettings.Logger.appendLog("InfoForm(e)->" + url + " " + e.getMessage());
      progressBar.setVisible(false);
      repaint();
    }
  }

  private void openSelected() {
    ItemDescriptor item = getSelectedItem();
    if (item != null) {
      load(item.getDescription());
    }
  }

  /**
   * Back goes up one folder; from the roots list it leaves the picker with nothing picked.
   */
  private void goBack() {
    if (path == null) {
      markHidden();
      listener.handleEvent(0, null);
    } else {
      String parent = path.substring(0, path.lastIndexOf(separator.charAt(0), path.length() - 2) + 1);
      // "file:///" is what is left above a root
      load(parent.length() > 8 ? parent : null);
    }
  }

  public final void onAction(MenuButton b) {
    if (b == openButton) {
      openSelected();
    } else if (b == buttonBar.getLeftButton()) {
      goBack();
    }
    buttonBar.reset();
  }

  /**
   * Event 0 is the select key (ItemListForm).
   */
  public final void handleEvent(int event, Object data) {
    if (event == 0) {
      openSelected();
    }
  }
}
