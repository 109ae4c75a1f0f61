/*
 * Runs the home menu and most of the client's control flow. Menu picks and results from child
 * forms reach handleEvent as numeric event codes, and many of them build a parameter array and
 * queue a ServiceRequest or GisRequest through ServiceDispatcher. Successful replies return to
 * dispatch(byte, byte, Object) and failures to dispatch(byte, byte, String), keyed by the same
 * service id; many replies read ServiceRequest.payload, a single static slot the sender fills just
 * before queueing. A background thread started by startRunning wakes every 250 ms to send periodic
 * status updates, watch the GPS provider, blink banners and refresh whichever child form is shown.
 * Shared static vectors and the static child forms are read and written both by event handlers and
 * by that loop; the constructor must run first, because it loads icons, builds the forms and puts
 * the user's profile at selection index 0.
 */
package com.sp.app.forms.menu;

import com.sp.app.AppSettings;
import com.sp.app.forms.InfoForm;
import com.sp.app.forms.alerts.ConfirmAlert;
import com.sp.app.forms.alerts.LoggerAlert;
import com.sp.app.forms.bookmarks.BookmarkEditDialog;
import com.sp.app.forms.bookmarks.BookmarkList;
import com.sp.app.forms.camera.CameraForm;
import com.sp.app.forms.gis.MapListForm;
import com.sp.app.forms.gis.MapOverlay;
import com.sp.app.forms.gis.MapScreen;
import com.sp.app.forms.group.ContactEditForm;
import com.sp.app.forms.group.GroupForm;
import com.sp.app.forms.group.ItemSelectForm;
import com.sp.app.forms.messages.MessageComposer;
import com.sp.app.forms.messages.MessagesForm;
import com.sp.app.forms.report.TrackingForm;
import com.sp.app.forms.status.LocationForm;
import com.sp.app.forms.status.ReportForm;
import com.sp.app.services.ServiceRequest;
import com.sp.app.services.map.GisRequest;
import com.sp.app.sobjects.Attachment;
import com.sp.app.sobjects.Icons;
import com.sp.app.sobjects.Item;
import com.sp.app.sobjects.Key;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.Person;
import com.sp.app.sobjects.Token;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;

import lib.com.sp.common.gis.items.LatLon;
import lib.com.sp.common.gui.components.buttons.LeftRightButtonPanel;
import lib.com.sp.common.gui.components.buttons.MenuButton;
import lib.com.sp.common.gui.components.buttons.SelectionListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.CheckItem;
import lib.com.sp.common.gui.components.items.ItemDescriptor;
import lib.com.sp.common.gui.components.items.InputTextBox;
import lib.com.sp.common.gui.forms.FormHost;
import lib.com.sp.common.gui.forms.alert.SimpleAlert;
import lib.com.sp.common.gui.forms.menu.MenuForm;
import lib.com.sp.common.location.GeoLocation;
import lib.com.sp.common.location.LocationConfig;
import lib.com.sp.common.location.LocationCriteria;
import lib.com.sp.common.location.PositionProvider;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.sms.SmsSender;
import lib.com.sp.common.utils.DelimiterTokenizer;
import lib.com.sp.common.utils.TextCodec;
import lib.com.sp.common.utils.GeneralUtils;

/**
 * The button bar calls onAction as a SelectionListener, run is the body of the polling thread, and
 * the ServiceListener role brings service replies and failures into the two dispatch overloads.
 * The position callbacks locationUpdated and providerStateChanged also arrive here, because this
 * object is handed to PositionProvider.requestLocation as the listener.
 */
public final class MainMenu extends MenuForm implements SelectionListener, Runnable, ServiceListener {

    /**
     * Guards the polling loop in run. It is volatile because startRunning and exitApp change it
     * from other threads. After it is cleared, the loop stops at the next check, which comes at
     * most one 250 ms sleep plus one iteration later.
     */
    protected volatile boolean running = false;
    /**
     * The right-hand button of the bar. onAction finds it by reference and opens the highlighted
     * menu item with it.
     */
    private MenuButton menuButton = new MenuButton(strings.getMessage(36));
    /**
     * Holds the current location criteria and provider. checkGpsStatus replaces it with a fresh
     * instance when a pending Bluetooth connection times out, so other code must not keep a
     * reference to an old one.
     */
    private LocationConfig locator = new LocationConfig();
    /**
     * Created on event 9 when report mode starts. It gets location and state callbacks, and the
     * key handler reopens it while it is unfinished.
     */
    public TrackingForm trackingForm = null;
    /**
     * Set by scanBluetoothGps once a device list is found. It is polled by refreshVisibleForm and
     * showNotify.
     */
    public MapListForm gpsDeviceForm = null;
    /**
     * Static child forms shared with the rest of the client. The constructor creates the map,
     * group, recipients, settings, messages, bookmarks, message list, status, info and composer
     * forms. The camera, contact-edit and bookmark-edit forms are created on demand and may be
     * null.
     */
    public static MapScreen mapForm = null;
    public static GroupForm groupForm = null;
    public static ItemSelectForm recipientsForm = null;
    public static SettingsMenu settingsMenu = null;
    public static MessagesMenu messagesMenu = null;
    public static CameraForm cameraForm = null;
    public static BookmarkList bookmarksForm = null;
    public static MessagesForm messageListForm = null;
    public static ContactEditForm contactEditForm = null;
    public static BookmarkEditDialog bookmarkEditForm = null;
    public static ReportForm statusForm = null;
    public static InfoForm infoForm = null;
    public static MessageComposer messageComposer = null;
    /**
     * Counts 250 ms loop ticks while GPS is reconnecting or pending. It is compared with 120
     * (about 30 seconds) and 240 (about 60 seconds) in checkGpsStatus.
     */
    private int gpsTicks = 0;
    /**
     * Counts rescans after the location-API provider stays unavailable. After three rescans,
     * checkGpsStatus asks the user instead of scanning again.
     */
    private int gpsRetries = 0;
    private int updateCounter = 1180;
    /**
     * Number of loop ticks between regular status updates. Event 12 sets it to 240 times the track
     * level, so level 2 gives 480 ticks, about two minutes at 250 ms per tick.
     */
    private int updateInterval = 240;
    /**
     * When true, the next sendStatusUpdate sends at once, whatever the tick counter says. Event
     * handlers set it from the UI thread while the polling thread clears it, hence volatile.
     */
    private volatile boolean needsRefresh = true;
    /**
     * True while a Bluetooth GPS connection or device scan is starting. If it is still set after
     * about 60 seconds of ticks, checkGpsStatus starts the location service again from scratch.
     */
    private boolean locationPending = false;
    /**
     * With pendingFriend, this carries a friend lookup from the UI to the next status update.
     * params[4] is then the pending id list, and the reply for service 3 clears both and opens the
     * map.
     */
    private boolean pendingFriendMap = false;
    private String pendingFriend = "";
    private boolean locationChanged = true;
    /**
     * Counts ticks after pendingSwitch is set. After 21 ticks the loop brings the display back to
     * this menu.
     */
    private int messageTimer = 0;
    /**
     * Counts ticks between reminders of unread messages. At more than 2400 ticks, about ten
     * minutes, the banner is shown again. showNotify resets it.
     */
    private int alertTicks = 0;
    /**
     * Set when location tracking is switched on from the status flow. The loop uses it to return
     * to this menu shortly afterwards.
     */
    private boolean pendingSwitch = false;
    /**
     * Set by event 10. The next status update still carries the session id, and after it is queued
     * the report session is closed.
     */
    private boolean reportStopRequested = false;
    /**
     * The first status update goes out as service 10, whose reply loads settings, groups, friends,
     * messages and people. Later updates use service 3.
     */
    private boolean firstUpdate = true;
    /**
     * Bluetooth GPS device name and address, copied from the app settings. They are cleared
     * whenever a new scan or reconnect is forced.
     */
    private String gpsName = "";
    private String gpsAddress = "";
    /**
     * Chooses between the platform location API and Bluetooth GPS in startLocationService,
     * checkGpsStatus and scanForGps. It is decided once in the constructor.
     */
    private boolean hasLocationApi = false;
    /**
     * Report session id returned by service 4. A non-null value means report mode, in which status
     * updates carry this id and extra figures in the provider field.
     */
    private static String reportSession = null;
    /**
     * Criteria shared by every provider this class creates. Its enabled flag marks the
     * location-API path: setUpGpsAsync uses it to choose between showing an error and falling back
     * to a Bluetooth scan.
     */
    private static LocationCriteria gpsCriteria = new LocationCriteria();
    /**
     * Previous fix in report mode, used to detect a bearing change of more than 30 between
     * updates. It is cleared when the session ends.
     */
    private GeoLocation lastLocation = null;
    /**
     * Three option labels each, filled in the constructor from the string table.
     */
    public static Vector trackingOptions = new Vector(4);
    public static Vector intervalOptions = new Vector(4);
    /**
     * Friends loaded by the startup reply and sorted there. Friends are added by service 8 replies
     * and removed by service 9 replies; lookups by id scan it linearly.
     */
    public static Vector friends = new Vector(4);
    /**
     * Other people from the startup reply. They are ordered by distance from the current location
     * through sortFriends.
     */
    public static Vector people = new Vector(4);
    /**
     * Current pages of bookmarks and messages. Service 19 and 18 replies replace them in full;
     * delete, open and post replies edit them in place.
     */
    public static Vector bookmarks = new Vector(4);
    public static Vector messages = new Vector(4);
    /**
     * Persons shown on the map. Index 0 holds the user's own profile and the rest are copies of
     * friends or looked-up persons. addSelectedFromString stops adding at 11 entries, and overlay
     * indices point into this list.
     */
    public static Vector selection = new Vector(11);
    /**
     * Group items. The startup reply first adds a pseudo-group with id -1 for all groups, then the
     * server's groups. Service 11 and 12 replies edit it.
     */
    public static Vector pendingRequests = new Vector(4);
    /**
     * Map layer whose selection index chooses which entry of selection the map centres on; 0 means
     * the user.
     */
    public static MapOverlay overlay;
    /**
     * Place message under construction: event 28 stores the note, and event 29 adds the typed text
     * and posts it.
     */
    private static Message pendingPlace;
    /**
     * Unread message count from the server. It drives the menu label at item index 3, the messages
     * menu badge and the reminder banner.
     */
    private static int unreadCount;
    /**
     * Form to which alerts return. showNotify resets it to this menu, and forms opened from here
     * replace it.
     */
    public static FormHost activeForm;
    public static boolean resourcesLoaded;
    /**
     * Phone number to invite by SMS, taken from a failed add or lookup with status 2 and used when
     * event 49 is confirmed.
     */
    private static String targetName;
    /**
     * Cleared when the startup service fails with status -1. sendStatusUpdate then sends the
     * startup request again instead of a regular update.
     */
    public static boolean statusUpdatesEnabled;
    /**
     * Time of the last fix-regained sound, so it plays at most once per two minutes.
     */
    private long lastAlertTime = 0L;
    /**
     * Tick counter for banner blinking and the periodic garbage collection in run.
     */
    private int gcCounter = 0;
    private int idleTicks = 0;
    /**
     * Makes the first regular status update send every friend id instead of only the selected
     * ones.
     */
    private boolean firstStatusUpdate = true;
    /**
     * Set while an SOS SMS is being sent. Events 50 and 51 post or drop the SOS only while it is
     * set; otherwise they show a plain result alert.
     */
    private boolean sosInProgress = false;
    /**
     * Tells the service 16 reply whether a geocoded point becomes the user's own location (true)
     * or is only shown on the map (false).
     */
    public static boolean mapShowsLocation;
    /**
     * Address text sent for geocoding by event 67, kept so the reply can label the resulting
     * point.
     */
    static String pendingAddress;

    /**
     * True while a report session id from service 4 is held.
     */
    public static boolean isReporting() {
        if (reportSession != null) {
            return true;
        }
        return false;
    }

    /**
     * Matches by prefix of the phone number, so a new number that
     * starts with an existing one counts as a duplicate.
     */
    private static boolean hasFriendWithPhone(String prefix) {
        for (int i = 0; i < friends.size(); ++i) {
            if (((Person) friends.elementAt(i)).getPhoneNumber().startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact id match, used by the service 8 reply to choose between renaming an existing friend
     * and adding a new one.
     */
    private static boolean hasFriendId(long id) {
        for (int i = 0; i < friends.size(); ++i) {
            if (((Person) friends.elementAt(i)).getSerialNumber() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan returning the first friend with this id, or null when none has it.
     */
    public static Person findFriend(long id) {
        for (int i = 0; i < friends.size(); ++i) {
            if (((Person) friends.elementAt(i)).getSerialNumber() == id) {
                return (Person) friends.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Position of the id in selection, including index 0 (the user), or -1 when it is absent.
     */
    private static int indexInSelection(long id) {
        for (int i = 0; i < selection.size(); ++i) {
            if (((Person) selection.elementAt(i)).getSerialNumber() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Leaves only the user's profile at index 0 and clears the selection marks on all loaded
     * bookmarks and messages.
     */
    public static void resetSelection() {
        selection.removeAllElements();
        selection.addElement(app.getProfile());

        int i;
        for (i = 0; i < bookmarks.size(); ++i) {
            ((Message) bookmarks.elementAt(i)).setSelected(false);
        }

        for (i = 0; i < messages.size(); ++i) {
            ((Message) messages.elementAt(i)).setSelected(false);
        }

    }

    /**
     * Joins the ids of selected persons, skipping index 0 because that is the user. For example
     * [me, 12, 34] gives "12,34", and a selection holding only the user gives "NaN".
     */
    private static String selectedIdsString() {
        String ids = "";
        if (selection.size() < 2) {
            return "NaN";
        } else {
            for (int i = 1; i < selection.size(); ++i) {
                if (i > 1) {
                    ids = ids + ",";
                }

                ids = ids + ((Person) selection.elementAt(i)).getSerialNumber();
            }

            return ids;
        }
    }

    /**
     * Joins every friend id with commas, for example "5,9,12"; an empty list gives "NaN".
     */
    private static String friendIdsString() {
        String ids = "";
        if (friends.size() < 1) {
            return "NaN";
        } else {
            for (int i = 0; i < friends.size(); ++i) {
                if (i > 0) {
                    ids = ids + ",";
                }

                ids = ids + ((Person) friends.elementAt(i)).getSerialNumber();
            }

            return ids;
        }
    }

    /**
     * Lists only verified selected persons, each written as "u" plus the id and followed by a
     * comma; for example "u12,u34,". It returns an empty string when there are none. exitApp
     * strips the trailing comma before saving.
     */
    private static String selectedUsersString() {
        String ids = "";

        for (int i = 1; i < selection.size(); ++i) {
            if (((Person) selection.elementAt(i)).getVerified()) {
                ids = ids + "u" + ((Person) selection.elementAt(i)).getSerialNumber() + ",";
            }
        }

        return ids;
    }

    /**
     * Returns the selection entry with this id, including the user at index 0, or null.
     */
    private static Person findSelected(long id) {
        for (int i = 0; i < selection.size(); ++i) {
            if (((Person) selection.elementAt(i)).getSerialNumber() == id) {
                return (Person) selection.elementAt(i);
            }
        }

        return null;
    }

    private static Person findFriendById(long id) {
        for (int i = 0; i < friends.size(); ++i) {
            if (((Person) friends.elementAt(i)).getSerialNumber() == id) {
                return (Person) friends.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Starts at index 1, so the user's own entry is never removed.
     */
    private static void removeSelected(long id) {
        for (int i = 1; i < selection.size(); ++i) {
            if (((Person) selection.elementAt(i)).getSerialNumber() == id) {
                selection.removeElementAt(i);
            }
        }

    }

    /**
     * Accepts a single id or a comma list, each optionally prefixed with "u"; for example "u12"
     * and "12" both look up 12. With a list, each token overwrites index, so the result is the
     * position of the last id. A non-numeric token throws NumberFormatException, which handleEvent
     * catches.
     */
    private int selectedIndexOf(String ids) {
        int index = -1;
        if (ids == null || ids.trim().length() <= 0) {
            return index;
        }

        if (ids.indexOf(",") > -1) {
            DelimiterTokenizer tokenizer = new DelimiterTokenizer(ids, ",");

            while (tokenizer.hasMoreElements()) {
                String token;
                if ((token = tokenizer.nextToken().trim()).startsWith("u")) {
                    token = token.substring(1);
                }

                long id = Long.parseLong(token);
                index = indexInSelection(id);
            }

            return index;
        } else {
            String token;
            if ((token = ids.trim()).startsWith("u")) {
                token = token.substring(1);
            }

            long id = Long.parseLong(token);
            index = indexInSelection(id);
            return index;
        }
    }

    /**
     * Adds copies of listed friends that are not yet selected, as long as selection holds fewer
     * than 11 entries; ids that are not friends are skipped. It returns the index of the last
     * token's entry, or -1. Called at startup to restore saved users and in the service 3 reply
     * for a pending friend lookup.
     */
    private int addSelectedFromString(String ids) {
        int index = -1;
        if (ids == null || ids.trim().length() <= 0) {
            return index;
        }

        if (ids.indexOf(",") > -1) {
            DelimiterTokenizer tokenizer = new DelimiterTokenizer(ids, ",");

            while (tokenizer.hasMoreElements()) {
                String token;
                if ((token = tokenizer.nextToken().trim()).startsWith("u")) {
                    token = token.substring(1);
                }

                long id = Long.parseLong(token);
                if ((index = indexInSelection(id)) < 0 && selection.size() < 11) {
                    Person friend;
                    if ((friend = findFriend(id)) != null) {
                        selection.addElement(new Person(friend, false));
                        index = selection.size() - 1;
                    }
                }
            }

            return index;
        } else {
            String token;
            if ((token = ids.trim()).startsWith("u")) {
                token = token.substring(1);
            }

            long id = Long.parseLong(token);
            if ((index = indexInSelection(id)) < 0 && selection.size() < 11) {
                Person friend;
                if ((friend = findFriend(id)) != null) {
                    selection.addElement(new Person(friend, false));
                    index = selection.size() - 1;
                }
            }

        }

        return index;
    }

    /**
     * Fills the static icon and label tables read by Person, Message, CheckItem, MapScreen and
     * Icons. The constructor calls it before it creates the forms that draw these images.
     */
    private void loadResources() {
        Person.defaultLabel = strings.getMessage(280) + "...";
        Message.alarmLabel = strings.getMessage(274);
        Message.alertLabel = strings.getMessage(275);
        CheckItem.setDefaultIcon(app.loadImage("check.png"));
        MapScreen.setModeImage(app.loadImage("local_um.png"), (byte) 0);
        MapScreen.setModeImage(app.loadImage("loc_mess.png"), (byte) 1);
        MapScreen.setModeImage(app.loadImage("msg_in.png"), (byte) 2);
        MapScreen.setModeImage(app.loadImage("map.png"), (byte) 3);
        Icons.mediumIcons[0] = app.loadImage("local_um.png");
        Icons.mediumIcons[1] = app.loadImage("local_uw.png");
        Icons.mediumIcons[2] = app.loadImage("contact_m.png");
        Icons.mediumIcons[3] = app.loadImage("contact_w.png");
        Icons.smallIcons[0] = app.loadImage("add.png");
        Icons.smallIcons[1] = app.loadImage("deleted.png");
        Icons.smallIcons[2] = app.loadImage("invisible16.png");
        Icons.smallIcons[3] = app.loadImage("ban.png");
        Icons.menuIcons[0] = app.loadImage("gps.png");
        Icons.menuIcons[2] = app.loadImage("locator.png");
        Icons.menuIcons[3] = app.loadImage("rpin.png");
        Icons.menuIcons[4] = app.loadImage("repmode.png");
        Icons.menuIcons[5] = app.loadImage("hand.png");
        Icons.menuIcons[6] = app.loadImage("lifebelt.png");
        Icons.arrowIcons[0] = app.loadImage("sm_gps.png");
        Icons.arrowIcons[1] = app.loadImage("sm_hand.png");
        Icons.alertIcons[0] = app.loadImage("team.png");
        Icons.alertIcons[2] = app.loadImage("visible.png");
        Icons.alertIcons[1] = app.loadImage("invisible.png");
        Message.kindIcons[Message.KIND_TEXT] = this.getApp().loadImage("loc_mess.png");
        Message.kindIcons[Message.KIND_ATTACHMENT] = this.getApp().loadImage("image.png");
        Message.kindIcons[Message.KIND_LOCATION] = this.getApp().loadImage("new_mess.png");
        Message.kindIcons[Message.KIND_CONTACT] = this.getApp().loadImage("text.png");
        Message.kindIcons[Message.KIND_PHOTO] = this.getApp().loadImage("link.png");
        Message.kindIcons[Message.KIND_FIND_ME] = this.getApp().loadImage("rpin.png");
        Message.kindIcons[Message.KIND_SOS] = this.getApp().loadImage("lifebelt.png");
        Message.kindIcons[Message.KIND_ALARM_A] = this.getApp().loadImage("notify.png");
        Message.kindIcons[Message.KIND_ALARM_B] = this.getApp().loadImage("del24.png");
    }

    /**
     * Order matters here: the logger is created before any debug logging, icons load before forms
     * are built, and initState puts the profile into selection before the map form is created. The
     * menu item ids given as the third ItemDescriptor argument are the values runMenuItem switches
     * on.
     */
    public MainMenu(FormHost host) {
        super(host, 8, (byte) 1);
        AppSettings.Logger = new LoggerAlert(this);
        TitleBar.setIcon(app.loadImage("app_icon.png"));
        this.loadResources();
        this.buttonBar = new LeftRightButtonPanel();
        this.buttonBar.setLeftLabel(strings.getMessage(264));
        this.buttonBar.addItem(this.menuButton);
        this.buttonBar.setListener(this);
        trackingOptions.addElement(strings.getMessage(112));
        trackingOptions.addElement(strings.getMessage(114));
        trackingOptions.addElement(strings.getMessage(102));
        intervalOptions.addElement(strings.getMessage(120));
        intervalOptions.addElement(strings.getMessage(121));
        intervalOptions.addElement(strings.getMessage(122));

        try {
            // Item positions are used elsewhere. Index 0 is the map and 3 is messages, so
            // getItem(3) in applyUnreadCount relabels the messages entry. The camera item is added
            // after it, so that index does not shift.
            this.addItem(new ItemDescriptor(strings.getMessage(79), app.loadImage("map.png"), 5));
            this.addItem(new ItemDescriptor(strings.getMessage(126), app.loadImage("friend_add.png"), 3));
            this.addItem(new ItemDescriptor(strings.getMessage(78), app.loadImage("team.png"), 4));
            this.addItem(new ItemDescriptor(strings.getMessage(129), app.loadImage("messages.png"), 16, true));

            try {
                // The camera item is offered only when the device can take snapshots
                if (System.getProperty("video.snapshot.encodings") != null) {
                    this.addItem(new ItemDescriptor(strings.getMessage(131), app.loadImage("camera.png"), 13));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.addItem(new ItemDescriptor(strings.getMessage(130), app.loadImage("place_tag.png"), 17));
            this.addItem(new ItemDescriptor(strings.getMessage(0), app.loadImage("rpin.png"), 1));
            this.addItem(new ItemDescriptor(strings.getMessage(76), app.loadImage("where.png"), 2));
            this.addItem(new ItemDescriptor(strings.getMessage(24), app.loadImage("call.png"), 18));
            this.addItem(new ItemDescriptor(strings.getMessage(80), app.loadImage("support.png"), 8, true));
            this.addItem(new ItemDescriptor("SOS", app.loadImage("lifebelt.png"), 21));
            if (AppSettings.debugEnabled) {
                this.addItem(new ItemDescriptor("Debug", app.loadImage("debug.png"), 11));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before the child forms are created, so alerts raised while they start up return to
        // this menu.
        activeForm = this;
        this.initState();
        this.gpsName = app.getGpsName();
        this.gpsAddress = app.getGpsAddress();
        mapForm = new MapScreen(this);
        groupForm = new GroupForm(this, strings.getMessage(78));
        recipientsForm = new ItemSelectForm(this, strings.getMessage(191));
        settingsMenu = new SettingsMenu(this, strings.getMessage(80));
        messagesMenu = new MessagesMenu(this, strings.getMessage(129));
        bookmarksForm = new BookmarkList(messagesMenu, strings.getMessage(91));
        messageListForm = new MessagesForm(messagesMenu, strings.getMessage(129));
        statusForm = new ReportForm(this, strings.getMessage(145));
        infoForm = new InfoForm(app.getPathSeparator());
        messageComposer = new MessageComposer(messagesMenu, strings.getMessage(188));

        try {
            // If the platform property is absent, the model checks below throw on the null string
            // and the catch leaves hasLocationApi false.
            app.setPlatform(System.getProperty("microedition.platform"));
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("platform()->" + app.getPlatform());
            }

            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("Vendor()->" + platformId);
            }

            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("gps()->" + PositionProvider.hasLocationApi());
            }

            // Built-in GPS is decided from known handset models for the first two vendors
            if (platformId == 0) {
                this.hasLocationApi = isModelGroupA(app.getPlatform());
            } else if (platformId == 1) {
                this.hasLocationApi = isModelGroupB(app.getPlatform());
            } else {
                this.hasLocationApi = PositionProvider.hasLocationApi();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when the platform string contains any of the listed model codes; the match is a
     * plain substring search.
     */
    private static boolean isModelGroupA(String platform) {
        if (platform.indexOf("E75") > -1) {
            return true;
        } else if (platform.indexOf("N95") > -1) {
            return true;
        } else if (platform.indexOf("N96") > -1) {
            return true;
        } else if (platform.indexOf("E71") > -1) {
            return true;
        } else if (platform.indexOf("N85") > -1) {
            return true;
        } else if (platform.indexOf("N79") > -1) {
            return true;
        } else if (platform.indexOf("N82") > -1) {
            return true;
        } else if (platform.indexOf("N78") > -1) {
            return true;
        } else if (platform.indexOf("E90") > -1) {
            return true;
        } else if (platform.indexOf("5800") > -1) {
            return true;
        } else if (platform.indexOf("6210") > -1) {
            return true;
        } else if (platform.indexOf("6220") > -1) {
            return true;
        } else if (platform.indexOf("6110") > -1) {
            return true;
        } else if (platform.indexOf("6650") > -1) {
            return true;
        } else if (platform.indexOf("E66") > -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same substring test as isModelGroupA over a second list of model codes.
     */
    private static boolean isModelGroupB(String platform) {
        if (platform.indexOf("W715") > -1) {
            return true;
        } else if (platform.indexOf("X1") > -1) {
            return true;
        } else if (platform.indexOf("C702") > -1) {
            return true;
        } else if (platform.indexOf("C905") > -1) {
            return true;
        } else if (platform.indexOf("G705") > -1) {
            return true;
        } else if (platform.indexOf("W760") > -1) {
            return true;
        } else if (platform.indexOf("Z750") > -1) {
            return true;
        } else if (platform.indexOf("Z780") > -1) {
            return true;
        } else if (platform.indexOf("K850i") > -1) {
            return true;
        } else {
            return platform.indexOf("K530i") > -1;
        }
    }

    /**
     * Marks the profile as selected, places it at selection index 0 and sets the signal icon from
     * its track type.
     */
    private void initState() {
        app.getProfile().setSelected(true);
        selection.addElement(app.getProfile());
        indicator.setSignalIcon(app.getProfile().getTrack().getType());
        this.repaint();
    }

    /**
     * Central event router. The type of data depends on the code (Boolean answers from confirm
     * alerts, Person, Message, Item, String or Integer). The whole body sits in one try, so a bad
     * cast or a failed parse in any branch only prints a stack trace.
     */
    public final void handleEvent(int event, Object data) {
        try {
            // Answer to the update offer built by the startup reply. Both yes and no end in event
            // 2 with true, which exits. On yes, the update address keeps the server URL up to the
            // "fm-server/gateway" segment and appends "l/m". If platformRequest throws, the branch
            // ends without exiting.
            if (event == 57) {
                boolean confirmed = (Boolean) data;
                if (!confirmed) {
                    this.handleEvent(2, Boolean.valueOf(true));
                    return;
                }

                try {
                    // The update page lives next to the server gateway
                    String serverUrl = app.getFmServerUrl();
                    String updateUrl = serverUrl.substring(0, serverUrl.indexOf("fm-server/gateway")) + "l/m";
                    app.getMidlet().platformRequest(updateUrl);
                    this.handleEvent(2, Boolean.valueOf(true));
                    return;
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (event == 38) {
                app.getDisplay().setCurrent(this);
                this.locationPending = true;
                this.gpsTicks = 0;
                this.gpsName = "";
                this.gpsAddress = "";
                gpsCriteria.setEnabled(false);
                progressBar.setVisible(true);
                app.getDisplay().setCurrent(new SimpleAlert(this, strings.getMessage(83), strings.getMessage(86), app.loadImage("al_info.png")));
                this.locator.setCriteria(gpsCriteria);
                this.scanBluetoothGps(this);
            } else if (event == 37) {
                // Events 37 and 48 send services 23 and 24 with the person as payload. Their
                // replies set that friend's rank to 1 and 0. Only event 37 prefixes the id with
                // "u".
                Person person = (Person) data;
                String[] params;
                (params = new String[2])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = "u" + String.valueOf(person.getSerialNumber());
                ServiceRequest.payload = person;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 23, params));
            } else if (event == 48) {
                Person person = (Person) data;
                String[] params;
                (params = new String[2])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = String.valueOf(person.getSerialNumber());
                ServiceRequest.payload = person;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 24, params));
            } else if (event == 16) {
                // A device was chosen: reload its name and address from the app settings and
                // connect.
                app.getDisplay().setCurrent(this);
                this.gpsName = app.getGpsName();
                this.gpsAddress = app.getGpsAddress();
                this.startLocationService();
            } else if (event == 4) {
                clearBusyIfIdle();
                String message = (String) data;
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR, message));
            } else if (event == 11) {
                clearBanner();
                this.locationPending = false;
                this.gpsTicks = 0;
                app.getDisplay().setCurrent(this);
            } else if (event == 12) {
                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("EVNT_CHANGE_STATE()->");
                }

                // Stores the new track key and derives the update interval from its level. Then
                // three cases follow: tracking was requested without a fix yet (start location and
                // return here shortly through pendingSwitch), tracking turned off (subtype -1
                // stops the provider and opens a location form), or anything else (go back to the
                // status form).
                app.getProfile().setTrack((Key) data);
                this.updateInterval = 240 * app.getProfile().getTrack().getLevel();
                indicator.setSignalIcon(app.getProfile().getTrack().getType());
                if (app.getProfile().getTrack().getSubtype() > -1 && !indicator.isLeftOn()) {
                    this.pendingSwitch = true;
                    progressBar.setVisible(true);
                    this.startLocationService();
                } else if (app.getProfile().getTrack().getSubtype() == -1) {
                    app.getDisplay().setCurrent(statusForm.getHost().getDisplayable());
                    this.stopLocationTracking();
                    mapShowsLocation = true;
                    app.getDisplay().setCurrent(new LocationForm(this, strings.getMessage(151)));
                } else {
                    app.getDisplay().setCurrent(statusForm.getHost().getDisplayable());
                }

                // Saves before the refresh, so the chosen track survives a restart. needsRefresh
                // makes the loop report the change on its next tick.
                app.saveData();
                this.needsRefresh = true;
                this.repaint();
            } else if (event == 17) {
                // Events 17, 15, 36 and 13 are forwarded unchanged to the map form after showing
                // it, and the shared status bar is copied onto it.
                app.getDisplay().setCurrent(mapForm);
                mapForm.handleEvent(17, data);
                mapForm.applyStatusBar(indicator);
            } else if (event == 15) {
                app.getDisplay().setCurrent(mapForm);
                mapForm.handleEvent(15, data);
                mapForm.applyStatusBar(indicator);
            } else if (event == 36) {
                app.getDisplay().setCurrent(mapForm);
                mapForm.handleEvent(36, data);
                mapForm.applyStatusBar(indicator);
            } else if (event == 13) {
                app.getDisplay().setCurrent(mapForm);
                mapForm.handleEvent(13, data);
                mapForm.applyStatusBar(indicator);
            } else if (event == 2) {
                // Answer to the exit question. Yes saves the selection and exits. No returns to
                // this menu and passes code 100 to the listener.
                boolean confirmed = (Boolean) data;
                if (confirmed) {
                    this.exitApp();
                    return;
                }

                app.getDisplay().setCurrent(this);
                this.listener.handleEvent(100, null);
            } else if (event == 1) {
                // Answer to the lock question from menu item 9. Yes marks the session active
                // before exiting.
                boolean locked = (Boolean) data;
                app.getDisplay().setCurrent(settingsMenu);
                if (locked) {
                    app.setSessionActive(true);
                    this.exitApp();
                }
            } else if (event == 9) {
                // Starts report mode. A new tracking form is created, and service 4 is queued with
                // the encoded token and current location, or "NaN" when there is none. The reply
                // stores the session id that later updates carry. sampleCount restarts at 1 and
                // the loop increments it on each update.
                Token token = (Token) data;
                indicator.setRightState((byte) 1);
                this.trackingForm = new TrackingForm(this, strings.getMessage(73), 5, token.getValue());
                this.trackingForm.refresh();
                String[] params;
                (params = new String[3])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = TextCodec.encode(token.serialize());
                if (currentLocation() != null) {
                    params[2] = TextCodec.encode(currentLocation().serialize());
                } else {
                    params[2] = "NaN";
                }

                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 4, params));
                TrackingForm.sampleCount = 1;
            } else if (event == 10) {
                // The stop takes effect in sendStatusUpdate, after one last update that still
                // carries the session id.
                this.reportStopRequested = true;
                this.needsRefresh = true;
            } else if (event == 19) {
                this.needsRefresh = true;
            } else if (event == 24) {
                Person person;
                // Drops the person from the map selection and re-centres the overlay on the user,
                // so the index cannot point past the shortened list.
                removeSelected((person = (Person) data).getSerialNumber());
                overlay.setSelectionIndex(0);
            } else if (event == 23) {
                // Maps a friend from the group form. The selection is reset to the user alone, and
                // the id travels in the next status update's params[4]. The service 3 reply then
                // adds the friend, centres the map and clears the pending state. The map's parent
                // is the group form, so backing out returns there.
                progressBar.setVisible(true);
                this.pendingFriend = (String) data;
                mapForm.setParent(groupForm);
                selection.removeAllElements();
                selection.addElement(app.getProfile());
                overlay.setSelectionIndex(0);
                this.needsRefresh = true;
                this.pendingFriendMap = true;
            } else if (event == 39) {
                this.pendingFriend = (String) data;
                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("EVNT_MAP_FRIENDS()->" + this.pendingFriend);
                }

                int index;
                // A friend already in the selection with a known location is shown at once; one
                // without a location gets an error, although needsRefresh still asks the server.
                // Otherwise the same deferred path as event 23 is used, but without resetting the
                // selection.
                if ((index = this.selectedIndexOf(this.pendingFriend)) > -1) {
                    if (((Person) selection.elementAt(index)).getLocation() != null) {
                        overlay.setSelectionIndex(index);
                        app.getDisplay().setCurrent(mapForm);
                        mapForm.handleEvent(13, ((Person) selection.elementAt(index)).getLocation().toGisItem());
                        mapForm.applyStatusBar(indicator);
                    } else {
                        this.needsRefresh = true;
                        app.getDisplay().setCurrent(new SimpleAlert(groupForm, SimpleAlert.TYPE_ERROR,
                                strings.getMessage(249)));
                    }

                    this.pendingFriend = "";
                    return;
                }

                progressBar.setVisible(true);
                this.needsRefresh = true;
                this.pendingFriendMap = true;
            } else if (event == 7) {
                progressBar.setVisible(true);
                // Looks up a person by the query text through service 5. A reply whose first field
                // starts with "0" adds the person to the selection and centres the map on them.
                String query = (String) data;
                String[] params;
                (params = new String[3])[0] = "" + app.getProfile().getSerialNumber();
                params[1] = query;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 5, params));
            } else if (event == 45) {
                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("EVNT_NEW_CONTACT()->");
                }

                Person contact = (Person) data;
                // Adding one's own number is refused. Any existing friend whose number starts with
                // the new number also blocks the add, for example an existing "12345" blocks a new
                // "123".
                if (app.getProfile().getPhoneNumber().compareTo(contact.getPhoneNumber()) == 0) {
                    app.getDisplay().setCurrent(new SimpleAlert(activeForm, SimpleAlert.TYPE_ERROR,
                            strings.getMessage(133)));
                    return;
                }

                if (friends.size() > 0 && hasFriendWithPhone(contact.getPhoneNumber())) {
                    app.getDisplay().setCurrent(new SimpleAlert(activeForm, SimpleAlert.TYPE_ERROR,
                            contact.getPhoneNumber() + " " + strings.getMessage(94)));
                    return;
                }

                progressBar.setVisible(true);
                String[] params;
                (params = new String[6])[0] = String.valueOf(app.getProfile().getSerialNumber());
                // Parameter layout for service 8: own id, "p" plus the phone number, encoded name,
                // then rank, state code and base number, each sent as "NaN" when negative. The
                // contact rides in payload so the reply can add it with the id the server assigns.
                params[1] = "p" + contact.getPhoneNumber();
                params[2] = TextCodec.encode(contact.getFirstName());
                params[3] = contact.getRank() < 0 ? "NaN" : String.valueOf(contact.getRank());
                params[4] = contact.getStateCode() < 0 ? "NaN" : String.valueOf(contact.getStateCode());
                params[5] = contact.getBaseNumber() < 0L ? "NaN" : String.valueOf(contact.getBaseNumber());
                ServiceRequest.payload = contact;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 8, params));
            } else if (event == 8) {
                // Same request as event 45 without the duplicate-number check, used for a contact
                // edited from an existing entry.
                Person contact = (Person) data;
                if (app.getProfile().getPhoneNumber().compareTo(contact.getPhoneNumber()) == 0) {
                    app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                            strings.getMessage(133)));
                    return;
                }

                progressBar.setVisible(true);
                String[] params;
                (params = new String[6])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = "p" + contact.getPhoneNumber();
                params[2] = TextCodec.encode(contact.getFirstName());
                params[3] = contact.getRank() < 0 ? "NaN" : String.valueOf(contact.getRank());
                params[4] = contact.getStateCode() < 0 ? "NaN" : String.valueOf(contact.getStateCode());
                params[5] = contact.getBaseNumber() < 0L ? "NaN" : String.valueOf(contact.getBaseNumber());
                ServiceRequest.payload = contact;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 8, params));
            } else if (event == 20) {
                progressBar.setVisible(true);
                // Creates or updates a group through service 11. A negative id is sent as "NaN",
                // and the reply then appends the group with the id the server returns; otherwise
                // the reply copies the new text, priority and count onto the stored group.
                Item group = (Item) data;
                String[] params;
                (params = new String[6])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = group.getId() < 0L ? "NaN" : String.valueOf(group.getId());
                params[2] = TextCodec.encode(group.getText());
                params[3] = group.getPriority() < 0 ? "NaN" : String.valueOf(group.getPriority());
                params[4] = group.getCount() < 0 ? "NaN" : String.valueOf(group.getCount());
                params[5] = "NaN";
                ServiceRequest.payload = group;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 11, params));
            } else if (event == 21) {
                progressBar.setVisible(true);
                // Events 21 and 22 delete a group (service 12) and a friend (service 9). The
                // payload lets each reply remove the matching entry locally.
                Item group = (Item) data;
                String[] params;
                (params = new String[2])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = String.valueOf(group.getId());
                ServiceRequest.payload = group;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 12, params));
            } else if (event == 22) {
                progressBar.setVisible(true);
                Person person = (Person) data;
                String[] params;
                (params = new String[2])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = String.valueOf(person.getSerialNumber());
                ServiceRequest.payload = person;
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 9, params));
            } else if (event == 14) {
                // The bookmark edit dialog has finished, so its reference is dropped before
                // posting. This stops refreshVisibleForm and the service 15 error path from
                // reaching the closed dialog.
                bookmarkEditForm = null;
                Message message;
                (message = (Message) data).setCreatedTime(System.currentTimeMillis());
                this.sendPlaceMessage(message);
            } else if (event == 25) {
                progressBar.setVisible(true);
                // Asks for the address of a map point. The reply arrives as service 15 and is
                // routed to the edit dialog or map on the UI thread.
                LatLon point = (LatLon) data;
                ServiceDispatcher.enqueue(new GisRequest(this, (byte) 15, point));
            } else if (event == 41) {
                progressBar.setVisible(true);
                this.sendPlaceMessage((Message) data);
            } else if (event == 46) {
                // Answer to the Find Me confirmation. Yes sends to the saved recipients. No opens
                // the friend picker, which sends back its choice as event 26.
                boolean confirmed = (Boolean) data;
                if (confirmed) {
                    this.sendFindMe(app.getFindMeRecipients());
                    return;
                }

                recipientsForm.setItems(friends);
                recipientsForm.setActionMode((byte) 26, this);
                app.getDisplay().setCurrent(recipientsForm);
                recipientsForm.refresh();
            } else if (event == 26) {
                this.sendFindMe((String) data);
            } else if (event == 28) {
                // First step of a text place message: the note is kept with a "." placeholder
                // text, and the text box answers with event 29.
                String note = (String) data;
                pendingPlace = new Message(".");
                pendingPlace.setNote(note);
                app.getDisplay().setCurrent(new InputTextBox(this, strings.getMessage(188),
                        "", 200, 0, strings, (byte) 29));
            } else if (event == 27) {
                // Forwards a bookmark. The new message carries only an attachment whose value is
                // the original message id, plus the original text and note.
                Message original = (Message) data;
                Attachment attachment;
                (attachment = Attachment.create((byte) 2, false, false)).setValue(original.getMessageId());
                attachment.setType((byte) 2);
                Message forward;
                (forward = new Message(original.getText())).setCreatedTime(System.currentTimeMillis());
                forward.addAttachment(attachment);
                forward.setNote(original.getNote());
                this.sendPlaceMessage(forward);
                app.getDisplay().setCurrent(bookmarksForm);
                bookmarksForm.refresh();
            } else if (event == 29) {
                String text = (String) data;
                if (pendingPlace != null) {
                    progressBar.setVisible(true);
                    pendingPlace.setCreatedTime(System.currentTimeMillis());
                    Attachment attachment;
                    (attachment = Attachment.create((byte) 0, false, false)).setBody(text);
                    // The title is the first 15 characters plus "...". For example "Meet at the
                    // north gate" becomes "Meet at the nor...". Text of 15 characters or fewer
                    // still gets "..." appended.
                    String title = text.length() > 15 ? text.substring(0, 15) : text;
                    pendingPlace.setText(title + "...");
                    pendingPlace.addAttachment(attachment);
                    this.sendPlaceMessage(pendingPlace);
                }
            } else if (event == 30) {
                // Events 30 to 33 and 40 request a page of items. Service 19 (own id prefixed with
                // "u") fills bookmarks and service 18 fills messages, with the count string "-30"
                // or "30".
                this.sendFriendCommand((String) data, "-30");
            } else if (event == 31) {
                this.sendFriendCommand((String) data, "30");
            } else if (event == 32) {
                this.sendCommand((String) data, "-30");
            } else if (event == 33) {
                this.sendCommand((String) data, "30");
            } else if (event == 34) {
                // Deletes a message through service 22. The payload is a copy, so the reply can
                // tell from its note (starting "NaN" or not) whether to remove it from bookmarks
                // or from messages.
                Message message = (Message) data;
                String[] params;
                (params = new String[2])[0] = String.valueOf(app.getProfile().getSerialNumber());
                params[1] = String.valueOf(message.getMessageId());
                ServiceRequest.payload = new Message(message, false);
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 22, params));
            } else if (event == 35) {
                // Opens a message through service 20. When the message has a long attachment value
                // other than -1, the request uses the contact's id for both user fields and that
                // value as the message id. The reply updates attachment statuses and opens a
                // viewer.
                progressBar.setVisible(true);
                Message message = (Message) data;
                String userId = String.valueOf(app.getProfile().getSerialNumber());
                String senderId = String.valueOf(message.getContactId());
                String messageId = String.valueOf(message.getMessageId());
                String flags = String.valueOf(message.joinIds());
                if (message.findLongAttachment() != -1L) {
                    userId = String.valueOf(message.getContactId());
                    senderId = String.valueOf(message.getContactId());
                    messageId = String.valueOf(message.findLongAttachment());
                }

                String[] params;
                (params = new String[4])[0] = userId;
                params[1] = senderId;
                params[2] = messageId;
                params[3] = flags;
                ServiceRequest.payload = new Message(message);
                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 20, params));
            } else if (event == 40) {
                this.sendFriendCommand("NaN", "-30");
            } else if (event == 47) {
                // Incoming SMS. Texts ending in "(SOS)", as sendSosMessage writes them, are shown
                // without the extra explanatory line that other texts get.
                String sms = (String) data;
                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("RECEIVED_SMS()->" + sms);
                }

                app.setNewSms(true);
                if (sms.endsWith("(SOS)")) {
                    app.getDisplay().setCurrent(new SimpleAlert(this, strings.getMessage(178), sms + "\n",
                            app.loadImage("where.png")));
                    return;
                }

                app.getDisplay().setCurrent(new SimpleAlert(this, strings.getMessage(178),
                        sms + "\n" + strings.getMessage(181) + ".\n", app.loadImage("where.png")));
            } else if (event == 49) {
                // Answer to the invite prompt raised when an added or looked-up number has status
                // 2. Yes sends an SMS to "+" plus that number. Either way the display returns to
                // the active form, or to this menu when none is set.
                boolean confirmed = (Boolean) data;
                if (confirmed) {
                    SmsSender sender;
                    (sender = new SmsSender()).send("+" + targetName,
                            app.getProfile().getFirstName() + " " + strings.getDefaultCountry(), this);
                }

                if (activeForm != null) {
                    app.getDisplay().setCurrent(activeForm.getDisplayable());
                    return;
                }

                app.getDisplay().setCurrent(this);
            } else if (event == 50) {
                // Events 50 and 51 are results from the first SMS sender in sendSosMessage. While
                // the SOS is in progress, 50 posts the stored SOS message through service 17 and
                // 51 just clears the busy state; at other times each shows a result alert.
                if (!this.sosInProgress) {
                    app.getDisplay().setCurrent(new SimpleAlert(activeForm, strings.getMessage(0),
                            strings.getMessage(239), app.loadImage("al_info.png")));
                } else {
                    Message message = (Message) ServiceRequest.payload;
                    String[] params;
                    (params = new String[4])[0] = String.valueOf(app.getProfile().getSerialNumber());
                    params[1] = message.getNote();
                    params[2] = message.serializeHeader();
                    params[3] = message.serializeAttachments();
                    ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 17, params));
                    this.sosInProgress = false;
                }
            } else if (event == 51) {
                if (!this.sosInProgress) {
                    app.getDisplay().setCurrent(new SimpleAlert(activeForm, strings.getMessage(0),
                            strings.getMessage(240), app.loadImage("al_error.png")));
                } else {
                    this.sosInProgress = false;
                    progressBar.setVisible(false);
                }
            } else if (event == 52) {
                // Opens the add form prefilled with a found person, as long as the friend limit is
                // not reached. Its result comes back as event 45.
                Person contact = (Person) data;
                // AppSettings.maxFriends is used as the friend limit here.
                if (friends.size() < AppSettings.maxFriends) {
                    contactEditForm = new ContactEditForm(activeForm, strings.getMessage(138), (byte) 45, contact);
                    activeForm = contactEditForm;
                    app.getDisplay().setCurrent(contactEditForm);
                    return;
                }

                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(95)));
            } else if (event == 53) {
                // Lets other forms run a menu action by its item id, for example 21 for SOS.
                this.runMenuItem(((Integer) data).intValue());
            } else if (event == 59) {
                // Answer to the GPS failure prompt from checkGpsStatus. Declining stops tracking,
                // which sets the track subtype to -1 and so ends further checks.
                boolean keepGps = (Boolean) data;
                app.getDisplay().setCurrent(activeForm.getDisplayable());
                if (!keepGps) {
                    this.stopLocationTracking();
                }
            } else if (event == 61) {
                // Answer to the account notice shown by the startup reply. Yes opens a web page,
                // and the app exits either way.
                boolean confirmed = (Boolean) data;
                if (confirmed) {
                    try {
                        app.getMidlet().platformRequest("http://www.geomate.example");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                this.exitApp();
            } else if (event == 65) {
                // Requests full details of a person through service 1. The reply opens the contact
                // form for anyone other than the user.
                Person person = (Person) data;
                if (friends.size() < AppSettings.maxFriends) {
                    progressBar.setVisible(true);
                    String[] params;
                    (params = new String[1])[0] = "" + person.getSerialNumber();
                    ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 1, params));
                    return;
                }

                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(95)));
            } else if (event == 67) {
                // Geocodes an address through service 16. The text is kept in pendingAddress so
                // the reply can label the point.
                pendingAddress = (String) data;
                progressBar.setVisible(true);
                ServiceDispatcher.enqueue(new GisRequest(this, (byte) 16, pendingAddress));
            } else {
                // Event 68 shows the user's location on the map, event 60 opens the friend picker
                // in SOS mode, and any other code is ignored.
                if (event != 68) {
                    if (event == 60) {
                        if (AppSettings.debugEnabled) {
                            AppSettings.Logger.appendLog("EVNT_SELECT_FRIEND_FOR_SOS()->" + event);
                        }

                        recipientsForm.setItems(friends);
                        recipientsForm.setActionMode((byte) 60, this);
                        app.getDisplay().setCurrent(recipientsForm);
                        recipientsForm.refresh();
                    }
                    return;
                }

                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("EVNT_SET_LOCATION_ON_MAP()->" + event);
                }

                this.showMyLocationOnMap();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Centres the map on a point that is not the user's, without changing the stored location.
     */
    private void showLocationOnMap(GeoLocation location) {
        mapForm.setParent(this);
        mapForm.setLocation(location);
        mapForm.showNotify();
        mapForm.handleEvent(15, location.toGisItem());
        mapForm.applyStatusBar(indicator);
    }

    /**
     * Selection index 0 is the user, so the overlay highlights the user while the map is centred
     * on the current location.
     */
    private void showMyLocationOnMap() {
        overlay.setSelectionIndex(0);
        mapForm.setParent(this);
        app.getDisplay().setCurrent(mapForm);
        mapForm.showNotify();
        mapForm.handleEvent(13, currentLocation().toGisItem());
        mapForm.applyStatusBar(indicator);
    }

    /**
     * Resets and detaches the provider and marks both the indicator and the track subtype as -1.
     * checkGpsStatus acts only while the subtype is above -1, so this also stops its retries.
     */
    private void stopLocationTracking() {
        if (this.locator != null && this.locator.getProvider() != null) {
            this.locator.getProvider().reset();
        }

        try {
            this.locator.setProvider(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        indicator.setLeftState((byte) -1);
        app.getProfile().getTrack().setSubtype((byte) -1);
        clearBanner();
    }

    /**
     * Posts a message through service 17. A copy goes into payload; the reply sets its id and,
     * when the note is null or starts with "NaN", stores it as a bookmark. A real recipient list
     * in the note gets a "sent" alert instead.
     */
    private void sendPlaceMessage(Message message) {
        progressBar.setVisible(true);
        String[] params;
        (params = new String[4])[0] = String.valueOf(app.getProfile().getSerialNumber());
        params[1] = message.getNote();
        params[2] = message.serializeHeader();
        params[3] = message.serializeAttachments();
        ServiceRequest.payload = new Message(message);
        ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 17, params));
    }

    /**
     * Sends an SOS by SMS and keeps the message in ServiceRequest.payload for posting after the
     * SMS succeeds (event 50). recipients is a comma list such as "u12,u34". The first character
     * of each entry is dropped to get the id, and ids that are no longer friends are skipped.
     */
    private void sendSosMessage(String recipients) {
        progressBar.setVisible(true);
        this.sosInProgress = true;
        Message message;
        (message = new Message(strings.getMessage(281))).setCreatedTime(System.currentTimeMillis());
        message.setNote(recipients);
        message.setKind((byte) 0);
        if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("sendSOSMessage()->" + recipients);
        }

        GeoLocation location;
        (location = new GeoLocation(app.getLocation())).setProvider(app.getProfile().getPhoneNumber());
        Attachment attachment;
        (attachment = Attachment.create((byte) 7, true, false)).setLocation(location);
        message.addAttachment(attachment);
        // The copy is stored before any SMS goes out, because event 50 posts
        // ServiceRequest.payload once the first SMS succeeds.
        ServiceRequest.payload = new Message(message);
        String phones = "";
        DelimiterTokenizer tokenizer = new DelimiterTokenizer(recipients, ",");

        while (tokenizer.hasMoreElements()) {
            long id = Long.parseLong(tokenizer.nextToken().substring(1));
            // A saved recipient who is no longer a friend is skipped.
            if (findFriend(id) != null) {
                phones = phones + "+" + findFriend(id).getPhoneNumber() + ";";
            }
        }

        // With none left no SMS is sent, so the SOS ends as a failed one (event 51).
        if (phones.length() == 0) {
            this.handleEvent(51, null);
        }

        // One SMS per number, because an sms:// address names a single recipient. Only the first
        // sender reports back (events 50/51), so the SOS message is posted once.
        DelimiterTokenizer numbers = new DelimiterTokenizer(phones, ";");
        FormHost resultListener = this;

        while (numbers.hasMoreElements()) {
            SmsSender sender;
            (sender = new SmsSender(app.getSmsPort())).send(numbers.nextToken(),
                    app.getProfile().getFirstName() + " - " + strings.getMessage(281) + "(SOS)", resultListener);
            resultListener = null;
        }
    }

    /**
     * Builds a message of kind 2 whose note is the recipient list. It has an attachment of type 6
     * and a location attachment stamped with the user's phone number, and is posted through
     * service 17 like a place message.
     */
    private void sendFindMe(String recipients) {
        progressBar.setVisible(true);
        Message message;
        (message = new Message("Find Me")).setCreatedTime(System.currentTimeMillis());
        message.setNote(recipients);
        message.setKind((byte) 2);
        Attachment locationAttachment = Attachment.create((byte) 1, true, false);
        GeoLocation location;
        (location = new GeoLocation(app.getLocation())).setProvider(app.getProfile().getPhoneNumber());
        locationAttachment.setLocation(location);
        message.addAttachment(Attachment.create((byte) 6, true, false));
        message.addAttachment(locationAttachment);
        String[] params;
        (params = new String[4])[0] = String.valueOf(app.getProfile().getSerialNumber());
        params[1] = message.getNote();
        params[2] = message.serializeHeader();
        params[3] = message.serializeAttachments();
        ServiceRequest.payload = new Message(message);
        ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 17, params));
    }

    /**
     * Requests a page of messages (service 18). target is a selector or "NaN", and count is the
     * page step string.
     */
    private void sendCommand(String target, String count) {
        progressBar.setVisible(true);
        String[] params;
        (params = new String[4])[0] = String.valueOf(app.getProfile().getSerialNumber());
        params[1] = target;
        params[2] = count;
        ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 18, params));
    }

    /**
     * Requests a page of bookmarks (service 19). The user's own id is sent again with a "u"
     * prefix, as the owner of the items.
     */
    private void sendFriendCommand(String target, String count) {
        progressBar.setVisible(true);
        String[] params;
        (params = new String[4])[0] = String.valueOf(app.getProfile().getSerialNumber());
        params[1] = "u" + app.getProfile().getSerialNumber();
        params[2] = target;
        params[3] = count;
        ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 19, params));
    }

    /**
     * The menu button is ignored while the progress bar shows, so a second action cannot be queued
     * while a request is pending. The left button saves the data, then takes the "no" path of the
     * exit question, which returns here and notifies the listener.
     */
    public final void onAction(MenuButton button) {
        if (this.menuButton == button && !progressBar.isVisible()) {
            this.runMenuItem(this.getItem(this.getSelectedIndex()).getId());
            return;
        }

        if (this.buttonBar.getLeftButton() == button) {
            app.saveData();
            this.handleEvent(2, Boolean.valueOf(false));
        }

    }

    /**
     * Every action is ignored while busy. Each case opens a form whose result comes back through
     * handleEvent with the event code passed to that form, for example 46 from the Find Me
     * confirmation or 7 from the lookup form.
     */
    private void runMenuItem(int item) {
        if (!progressBar.isVisible()) {
            switch (item) {
                case 1:
                    // When saved Find Me recipients exist, the user is asked whether to reuse
                    // them; otherwise the picker opens directly with result event 26.
                    if (!app.getFindMeRecipients().startsWith("NaN")) {
                        app.getDisplay().setCurrent(new ConfirmAlert(this,
                                "Find Me", strings.getMessage(211), app.loadImage("rpin.png"), 46));
                        return;
                    }

                    recipientsForm.setItems(friends);
                    recipientsForm.setActionMode((byte) 26, this);
                    app.getDisplay().setCurrent(recipientsForm);
                    recipientsForm.refresh();
                    return;
                case 2:
                    contactEditForm = new ContactEditForm(this, strings.getMessage(76), (byte) 7, (Person) null);
                    activeForm = contactEditForm;
                    app.getDisplay().setCurrent(contactEditForm);
                    return;
                case 3:
                    // The add-friend form is offered only below AppSettings.maxFriends; its result
                    // arrives as event 45.
                    if (friends.size() < AppSettings.maxFriends) {
                        contactEditForm = new ContactEditForm(this, strings.getMessage(138), (byte) 45, (Person) null);
                        activeForm = contactEditForm;
                        app.getDisplay().setCurrent(contactEditForm);
                        return;
                    }

                    app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                            strings.getMessage(95)));
                    return;
                case 4:
                    groupForm.setItems(friends);
                    groupForm.attach(this);
                    app.getDisplay().setCurrent(groupForm);
                    groupForm.refresh();
                    return;
                case 5:
                    this.showMyLocationOnMap();
                    return;
                case 7:
                    bookmarksForm.configure((byte) 0, messagesMenu);
                    this.sendFriendCommand("NaN", "-30");
                    return;
                case 8:
                    settingsMenu.buildItems();
                    app.getDisplay().setCurrent(settingsMenu);
                    settingsMenu.refresh();
                    return;
                case 9:
                    app.getDisplay().setCurrent(new ConfirmAlert(this,
                            strings.getMessage(71), strings.getMessage(64), app.loadImage("lock.png"), 1));
                    return;
                case 10:
                    statusForm.showRecord(app.getProfile().getTrack(), settingsMenu);
                    app.getDisplay().setCurrent(statusForm);
                    return;
                case 11:
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("FreeMemory()->" + freeMemoryPercent());
                    }

                    app.getDisplay().setCurrent(AppSettings.Logger);
                    return;
                case 13:
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("_CREATE_GPS_PHOTO()->");
                    }

                    if (cameraForm == null) {
                        cameraForm = new CameraForm(this);
                    }

                    app.getDisplay().setCurrent(cameraForm);
                    cameraForm.initPlayer();
                    cameraForm.refresh();
                    return;
                case 16:
                    app.getDisplay().setCurrent(messagesMenu);
                    messagesMenu.refresh();
                    return;
                case 17:
                    // Without a fix, a location form is opened, with mapShowsLocation false so a
                    // geocoded result is only shown and does not replace the user's location. With
                    // a fix, a tagging dialog for the current point opens below the place limit.
                    if (!indicator.isLeftOn()) {
                        mapShowsLocation = false;
                        app.getDisplay().setCurrent(new LocationForm(this, strings.getMessage(130)));
                        return;
                    }

                    // AppSettings.maxPlaces is used as the place-tag limit here.
                    if (bookmarks.size() < AppSettings.maxPlaces) {
                        LatLon point;
                        if ((point = currentLocation().toGisItem()) != null) {
                            bookmarkEditForm = new BookmarkEditDialog(this, strings.getMessage(130),
                                    "Geo-tag", point);
                            app.getDisplay().setCurrent(bookmarkEditForm);
                        }
                        return;
                    }

                    app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                            strings.getMessage(96)));
                    return;
                case 18:
                    app.getDisplay().setCurrent(new InputTextBox(this, strings.getMessage(24), "",
                            20, 3, strings, app));
                    return;
                case 19:
                    messageComposer.setParent(messagesMenu);
                    messageComposer.resetForNewMessage();
                    app.getDisplay().setCurrent(messageComposer);
                    break;
                case 20:
                    clearBanner();
                    // Cached messages are shown only when some are loaded and none are unread.
                    // Otherwise a fresh page is requested, and the service 18 reply opens the
                    // list.
                    if (messages.size() != 0 && unreadCount <= 0) {
                        messageListForm.setItems(messages);
                        app.getDisplay().setCurrent(messageListForm);
                        messageListForm.refresh();
                        return;
                    }

                    this.sendCommand("NaN", "-30");
                    return;
                case 21:
                    // Sends an SOS to saved recipients at once. Without saved recipients, event 60
                    // opens the picker.
                    if (!app.getSosRecipients().startsWith("NaN")) {
                        this.sendSosMessage(app.getSosRecipients());
                        return;
                    }

                    this.handleEvent(60, null);
                    return;
                default:
                    break;
            }

        }
    }

    /**
     * After the normal key handling, the key that translates to 42 reopens an unfinished report
     * tracking form.
     */
    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        int key;
        if ((key = this.translateKey(keyCode)) == 42 && this.trackingForm != null
                && !this.trackingForm.isFinished()) {
            app.getDisplay().setCurrent(this.trackingForm);
            this.trackingForm.refresh();
        }

    }

    /**
     * Called on every loop tick. In report mode, a bearing change of more than 30 between fixes is
     * recorded first. Then the update is skipped until needsRefresh is set or the tick counter
     * passes updateInterval; with the base interval of 240 that is every 242nd tick, about a
     * minute.
     */
    private void sendStatusUpdate() {
        try {
            GeoLocation location = currentLocation();
            if (reportSession != null && !this.reportStopRequested) {
                if (this.lastLocation != null && Math.abs(this.lastLocation.getBearing() - location.getBearing()) > 30.0F) {
                    this.locationChanged = true;
                }

                this.lastLocation = location;
            }

            if ((!this.locationChanged || this.updateCounter++ <= this.updateInterval) && !this.needsRefresh) {
                return;
            }

            this.updateCounter = 0;
            this.needsRefresh = false;
            // The else path below sends the startup request (service 10) instead. It runs on the
            // first update and again whenever statusUpdatesEnabled was cleared by a failed
            // startup, so a failed startup is retried on the next due update.
            if (!this.firstUpdate && statusUpdatesEnabled) {
                app.getProfile().setLabel(GeneralUtils.formatNow());
                if (reportSession != null) {
                    ++TrackingForm.sampleCount;
                    if (this.trackingForm != null) {
                        String gps = isLocationActive() ? "1" : "0";
                        // In report mode the provider field carries the session figures, for
                        // example "rp-ms-3.0-ma-1.0-gps-1" for a top speed of 3, a top altitude of
                        // 1 and an active fix.
                        location.setProvider("rp-ms-" + this.trackingForm.getMaxSpeed() + "-ma-"
                                + this.trackingForm.getMaxAltitude() + "-gps-" + gps);
                    }
                }

                // Regular update layout: own id, encoded location, session id or "NaN", encoded
                // track key, then the ids to report on. Those ids are the pending friend lookup if
                // any, all friends on the first regular update, and otherwise the selected
                // persons.
                String session = "NaN";
                if (reportSession != null) {
                    session = reportSession;
                }

                String[] params;
                (params = new String[5])[0] = "" + app.getProfile().getSerialNumber();
                params[1] = TextCodec.encode(location.serialize());
                params[2] = session;
                params[3] = TextCodec.encode(app.getProfile().getTrack().toKeyString());
                if (this.pendingFriendMap) {
                    params[4] = this.pendingFriend;
                } else if (this.firstStatusUpdate) {
                    this.firstStatusUpdate = false;
                    params[4] = friendIdsString();
                } else {
                    params[4] = selectedIdsString();
                }

                ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 3, params));
                // The stop request is applied only after the last update with the session id has
                // been queued, so the server receives the closing sample.
                if (reportSession != null && this.reportStopRequested) {
                    reportSession = null;
                    this.reportStopRequested = false;
                    indicator.setRightState((byte) -1);
                    this.lastLocation = null;
                }

                return;
            }

            this.firstUpdate = false;
            statusUpdatesEnabled = true;
            String[] params;
            (params = new String[3])[0] = "" + app.getProfile().getSerialNumber();
            params[1] = TextCodec.encode(location.serialize());
            params[2] = "j2me";
            ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 10, params));
        } catch (Exception e) {
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("StatusUpdate(error)->" + e.getMessage());
            }

            e.printStackTrace();
        }
    }

    /**
     * Multiplies before dividing so the integer result keeps its precision. For example, 1,000,000
     * free of 4,000,000 total gives 25.
     */
    private static long freeMemoryPercent() {
        return Runtime.getRuntime().freeMemory() * 100L / Runtime.getRuntime().totalMemory();
    }

    /**
     * Each iteration sleeps 250 ms and then runs its steps in a fixed order. An exception in one
     * iteration is printed and the loop carries on.
     */
    public final void run() {
        if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("MainMenu.run()->");
        }

        progressBar.setVisible(true);
        indicator.setVisible(true);

        while (this.running) {
            sleep(250);

            try {
                this.sendStatusUpdate();
                this.checkGpsStatus();
                // Returns to this menu about five seconds (22 ticks) after tracking was switched
                // on.
                if (this.pendingSwitch && this.messageTimer++ > 20) {
                    this.messageTimer = 0;
                    this.pendingSwitch = false;
                    app.getDisplay().setCurrent(this);
                }

                if (unreadCount > 0 && this.alertTicks++ > 2400) {
                    this.alertTicks = 0;
                    showBanner(strings.getMessage(182) + " " + unreadCount + " " + strings.getMessage(183));
                }

                // Makes the banner blink and collects garbage. After hiding, the counter restarts
                // at 0, so the next trigger comes after 22 ticks. After showing, it restarts at
                // 10, so the banner stays about 12 ticks, roughly 3 seconds.
                if (this.gcCounter++ > 20) {
                    if (bannerShown) {
                        this.gcCounter = 0;
                        hideBanner();
                    } else {
                        this.gcCounter = 10;
                        showBannerIfSet();
                    }

                    if (mapForm != null && mapForm.isShown()) {
                        mapForm.refresh();
                    }

                    Runtime.getRuntime().gc();
                    System.gc();
                }

                if (!progressBar.isVisible() && this.idleTicks++ > 4) {
                    this.idleTicks = 0;
                }

                this.refreshVisibleForm();
                SimpleAlert.tickAutoClose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Acts only while tracking is on (subtype above -1). On the Bluetooth path, a provider that
     * reports status above 1 for more than 120 ticks is reconnected, and a pending connection
     * older than 240 ticks is rebuilt from a new LocationConfig. On the location-API path, a
     * provider that stays above status 1 for 240 ticks is rescanned, up to three times, after
     * which the user is asked through event 59.
     */
    private void checkGpsStatus() {
        if (app.getProfile().getTrack().getSubtype() > -1) {
            if (!this.hasLocationApi) {
                // The provider branch applies only to a connected Bluetooth device; a disabled
                // criteria marks the Bluetooth path. If the reconnect throws, the indicator drops
                // to -1 and busy is cleared.
                if (!this.locationPending && this.locator.getProvider() != null && !this.locator.getCriteria().isEnabled()) {
                    if (this.locator.getProvider().getStatus() > 1 && this.gpsTicks++ > 120) {
                        this.gpsTicks = 0;

                        try {
                            this.locator.getProvider().reconnect();
                            return;
                        } catch (Exception e) {
                            clearBusyIfIdle();
                            indicator.setLeftState((byte) -1);
                            return;
                        }
                    }

                    // A healthy status (below 2) restarts the countdown, so only continuous
                    // trouble triggers a reconnect.
                    if (this.locator.getProvider().getStatus() < 2) {
                        this.gpsTicks = 0;
                        return;
                    }
                } else if (this.locationPending && this.gpsTicks++ > 240) {
                    this.locationPending = false;
                    this.gpsTicks = 0;
                    this.gpsName = "";
                    this.gpsAddress = "";
                    this.locator = new LocationConfig();
                    this.startLocationService();
                    return;
                }
            } else if (this.locator.getProvider() != null && this.locator.getProvider().getStatus() > 1 && this.gpsTicks++ > 240) {
                this.gpsTicks = 0;
                if (this.gpsRetries++ < 3) {
                    if (this.locator != null && this.locator.getProvider() != null) {
                        this.locator.getProvider().reset();
                        sleep(1000);
                        this.scanForGps();
                        return;
                    }
                } else {
                    app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(241), strings.getMessage(242),
                            app.loadImage("gps.png"), 59, strings.getMessage(243), strings.getMessage(4)));
                }
            }
        }

    }

    /**
     * Refreshes only the first shown form in this fixed order; the map gets tick rather than
     * refresh. When none of them is shown, this menu repaints.
     */
    private void refreshVisibleForm() {
        if (contactEditForm != null && contactEditForm.isShown()) {
            contactEditForm.refresh();
        } else if (messageComposer != null && messageComposer.isShown()) {
            messageComposer.refresh();
        } else if (statusForm != null && statusForm.isShown()) {
            statusForm.refresh();
        } else if (groupForm != null && groupForm.isShown()) {
            groupForm.refresh();
        } else if (recipientsForm != null && recipientsForm.isShown()) {
            recipientsForm.refresh();
        } else if (this.trackingForm != null && this.trackingForm.isShown()) {
            this.trackingForm.refresh();
        } else if (this.gpsDeviceForm != null && this.gpsDeviceForm.isShown()) {
            this.gpsDeviceForm.refresh();
        } else if (mapForm != null && mapForm.isShown()) {
            mapForm.tick();
        } else if (mapForm != null && mapForm.listForm != null && mapForm.listForm.isShown()) {
            mapForm.listForm.refresh();
        } else if (cameraForm != null && cameraForm.isShown()) {
            cameraForm.refresh();
        } else if (settingsMenu != null && settingsMenu.isShown()) {
            settingsMenu.refresh();
        } else if (messagesMenu != null && messagesMenu.isShown()) {
            messagesMenu.refresh();
        } else if (bookmarksForm != null && bookmarksForm.isShown()) {
            bookmarksForm.refresh();
        } else if (messageListForm != null && messageListForm.isShown()) {
            messageListForm.refresh();
        } else if (bookmarkEditForm != null && bookmarkEditForm.isShown()) {
            bookmarkEditForm.refresh();
        } else {
            this.repaint();
        }

    }

    /**
     * If one of the listed child forms still reports itself as shown, the display is handed back
     * to it. Then this menu becomes the active form, the cached background is dropped, and the
     * unread reminder timer restarts.
     */
    public final void showNotify() {
        super.showNotify();
        backgroundImage = null;
        if (this.trackingForm != null && this.trackingForm.isShown()) {
            app.getDisplay().setCurrent(this.trackingForm);
        } else if (this.gpsDeviceForm != null && this.gpsDeviceForm.isShown()) {
            app.getDisplay().setCurrent(this.gpsDeviceForm);
        } else if (settingsMenu != null && settingsMenu.isShown()) {
            app.getDisplay().setCurrent(settingsMenu);
        } else if (messagesMenu != null && messagesMenu.isShown()) {
            app.getDisplay().setCurrent(messagesMenu);
        }

        activeForm = this;
        Runtime.getRuntime().gc();
        this.alertTicks = 0;
    }

    /**
     * Starts the polling thread only when it is not already running, so repeated calls do not
     * start a second loop.
     */
    public final void startRunning() {
        if (!this.running) {
            this.running = true;
            Thread thread;
            (thread = new Thread(this)).start();
        }

    }

    private void stopRunning() {
        this.running = false;
    }

    /**
     * Saves the verified selected users first, so the next startup can restore them through
     * addSelectedFromString; for example "u12,u34," is stored as "u12,u34". Then it saves the
     * data, stops the loop and tells the MIDlet it is destroyed.
     */
    private void exitApp() {
        try {
            String users;
            if ((users = selectedUsersString()).length() > 0 && !users.startsWith("NaN")) {
                if (users.endsWith(",")) {
                    users = users.substring(0, users.length() - 1);
                }

                app.setSelectedUsers(users);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        app.saveData();
        progressBar.setVisible(true);
        this.stopRunning();
        app.getMidlet().notifyDestroyed();
    }

    /**
     * Interruptions are swallowed, so a sleep may end early without notice.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Handles successful service replies. The event is the service id that was queued with
     * ServiceRequest or GisRequest, and for most ids ServiceRequest.payload holds the object the
     * request was about. All branches end by clearing busy and redrawing a visible map.
     */
    public final void dispatch(byte event, byte status, Object data) {
        // Startup reply: five fields separated by ";" (settings, groups, friends, messages,
        // people), any of which may be "NaN". The all-groups pseudo-item with id -1 is added
        // before the server's groups, so it is listed first.
        if (event == 10) {
            String response = (String) data;
            Item allGroups;
            (allGroups = new Item()).setId(-1L);
            allGroups.setText(strings.getMessage(140));
            pendingRequests.addElement(allGroups);
            DelimiterTokenizer tokenizer;
            String settings = (tokenizer = new DelimiterTokenizer(response, ";")).nextToken();
            String groupsData = tokenizer.nextToken();
            String friendsData = tokenizer.nextToken();
            String messagesData = tokenizer.nextToken();
            String peopleData = tokenizer.nextToken();
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("startUp(serial_settings)->" + settings);
            }

            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("startUp(serial_groups)->" + groupsData);
            }

            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("startUp(serial_friends)->" + friendsData);
            }

            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("startUp(serial_messages)->" + messagesData);
            }

            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("startUp(serial_people)->" + peopleData);
            }

            String version = app.getVersion();
            // Settings has eight fields separated by "$". A case notice or an expired flag shows a
            // confirm whose answer (event 61) exits. That path returns early, skipping groups,
            // friends, people and the closing profile request.
            if (!settings.startsWith("NaN")) {
                try {
                    DelimiterTokenizer settingsTokenizer;
                    String accountType = (settingsTokenizer = new DelimiterTokenizer(settings, "$")).nextToken();
                    String expiryTime = settingsTokenizer.nextToken();
                    String expired = settingsTokenizer.nextToken();
                    String caseTypeName = settingsTokenizer.nextToken();
                    String caseComment = settingsTokenizer.nextToken();
                    String caseTime = settingsTokenizer.nextToken();
                    String minVersion = settingsTokenizer.nextToken();
                    version = settingsTokenizer.nextToken();
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("startUp(verMin)->" + minVersion);
                    }

                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("startUp(ver)->" + version);
                    }

                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("startUp(caseTypeName)->" + caseTypeName);
                    }

                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("startUp(caseComment)->" + caseComment);
                    }

                    Integer.valueOf(accountType).byteValue();
                    Long.parseLong(expiryTime);
                    String notice = null;
                    if (!caseTypeName.startsWith("NaN")) {
                        notice = "Your Geomate account is " + caseTypeName + " from "
                                + GeneralUtils.formatDateTime(Long.parseLong(caseTime)) + ". Comment: "
                                + TextCodec.decode(caseComment) + " Open Geomate web site for information?";
                    } else if (Integer.valueOf(expired).intValue() != 0) {
                        notice = "Your Geomate account is expired at "
                                + GeneralUtils.formatDateTime(Long.parseLong(expiryTime)) + ". Open Geomate web site for information?";
                    }

                    if (notice != null) {
                        clearBusyIfIdle();
                        this.repaint();
                        app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(26), notice,
                                app.loadImage("al_error.png"), 61));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!groupsData.startsWith("NaN")) {
                DelimiterTokenizer groupTokenizer = new DelimiterTokenizer(groupsData, ",");

                while (groupTokenizer.hasMoreElements()) {
                    String group = groupTokenizer.nextToken();
                    pendingRequests.addElement(new Item(group));
                }
            }

            // Each friend entry uses the legacy format. The list is sorted once loaded, and the
            // group form is then pointed at it.
            if (!friendsData.startsWith("NaN")) {
                DelimiterTokenizer friendTokenizer = new DelimiterTokenizer(friendsData, ",");

                while (friendTokenizer.hasMoreElements()) {
                    String friend = friendTokenizer.nextToken();
                    friends.addElement(Person.fromLegacy(friend));
                }

                GeneralUtils.sort(friends, true);
            }

            // A person entry that fails to parse is skipped, so one bad entry does not stop the
            // rest. The list is then ordered nearest first.
            if (!peopleData.startsWith("NaN")) {
                DelimiterTokenizer peopleTokenizer = new DelimiterTokenizer(peopleData, ",");

                while (peopleTokenizer.hasMoreElements()) {
                    String person = peopleTokenizer.nextToken();

                    try {
                        people.addElement(Person.createPerson(person));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                sortFriends(people);
            }

            groupForm.setItems(friends);
            this.applyUnreadCount(messagesData);
            // The version parse needs a string of at least 4 characters. For example "1.2.3"
            // becomes "1.23", which gives 1.23 to compare with the server value. A server version
            // that is missing or not a number counts as 0, so no update is offered.
            float serverVersion = GeneralUtils.parseFloatOrDefault(version, 0);
            String appVersion = app.getVersion();
            String appVersionNumber = appVersion.substring(0, 3) + appVersion.substring(4);
            float localVersion = Double.valueOf(appVersionNumber).floatValue();
            // Auto-start GPS takes precedence. Otherwise an update is offered when the local
            // version is lower; if not, the status form is shown and the previous session's
            // selection is restored.
            if (app.isAutoStartGps()) {
                this.pendingSwitch = true;
                progressBar.setVisible(true);
                this.startLocationService();
            } else if (localVersion < serverVersion) {
                app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(250),
                        strings.getMessage(252) + " " + localVersion + ". " + strings.getMessage(265) + serverVersion + ". "
                                + strings.getMessage(253), app.loadImage("renew.png"), 57));
            } else {
                app.getDisplay().setCurrent(statusForm);
                statusForm.showRecord(app.getProfile().getTrack(), this);
                if (app.getSelectedUsers() != null && app.getSelectedUsers().length() > 0
                        && !app.getSelectedUsers().startsWith("NaN")) {
                    this.addSelectedFromString(app.getSelectedUsers());
                }
            }

            // Unless the account notice returned early, startup ends by requesting the user's own
            // full profile; the service 1 reply stores it.
            String[] params;
            (params = new String[1])[0] = "" + app.getProfile().getSerialNumber();
            ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 1, params));
        } else if (event == 1) {
            // When the serial matches the user's, the raw text is stored as the profile and parsed
            // into it. Any other person opens the add form, which returns to the group form and
            // answers with event 45.
            String info = TextCodec.decode((String) data);
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("GET_USER_INFO()->" + info);
            }

            Person person;
            (person = new Person()).parseFull(info);
            if (person.getSerialNumber() == app.getProfile().getSerialNumber()) {
                app.setProfileValue(info);
                app.getProfile().parseFull(info);
            } else {
                contactEditForm = new ContactEditForm(groupForm, strings.getMessage(138), (byte) 45, person);
                app.getDisplay().setCurrent(contactEditForm);
            }
        } else if (event == 3) {
            String response;
            // Update reply: "tracked;unread;…". When tracked is not "NaN", it decodes to
            // ";"-separated entries, either id;OK…;location or id;error;code. For example
            // "12;OK;<loc>;34;E;-10" updates friend 12 and records friend 34 as failed with code
            // -10.
            if ((response = (String) data) != null && response.length() > 0) {
                DelimiterTokenizer tokenizer;
                String tracked = (tokenizer = new DelimiterTokenizer(response, ";")).nextToken();
                String unread = tokenizer.nextToken();
                tokenizer.nextToken();
                if (!tracked.startsWith("NaN")) {
                    String trackedData = TextCodec.decode(tracked);
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("tracked()->" + trackedData);
                    }

                    GeoLocation location = null;
                    String failedNames = "";
                    DelimiterTokenizer entries = new DelimiterTokenizer(trackedData, ";");
                    int errorCode = 0;

                    while (entries.hasMoreElements()) {
                        String idText;
                        long id = Long.parseLong(idText = entries.nextToken());
                        String result;
                        if ((result = entries.nextToken()).startsWith("OK")) {
                            String locationData = entries.nextToken();
                            location = new GeoLocation(locationData);
                            String address = "";
                            // During a pending friend lookup, a friend that is not yet selected is
                            // added first, so the map can show them.
                            if (this.pendingFriendMap && findSelected(id) == null) {
                                this.addSelectedFromString(idText);
                            }

                            if (findSelected(id) != null) {
                                // Keep the previous address while the friend has moved less than 100 units
                                if (findSelected(id).getLocation() != null && findSelected(id).getLocation().distanceTo(location) < 100.0F) {
                                    if (location.getAddress().trim().length() > 2 && !location.getAddress().toLowerCase().startsWith("nan")) {
                                        address = location.getAddress();
                                    } else {
                                        address = findSelected(id).getLocation().getAddress();
                                    }
                                }

                                // The fresh fix replaces the stored location, followed by the
                                // address chosen above. The address stays empty when the person
                                // moved 100 or more, or had no previous location.
                                findSelected(id).setLocation(location);
                                findSelected(id).getLocation().setAddress(address);
                                findSelected(id).setSelected(true);
                                findSelected(id).setVerified(true);
                                findSelected(id).setLabel(GeneralUtils.formatTime(location.getTimestamp()));
                            }

                            // The friend list keeps its own copy of the person, so it is updated
                            // separately and the group form redrawn.
                            if (findFriendById(id) != null) {
                                findFriendById(id).setLocation(location);
                                findFriendById(id).getLocation().setAddress(address);
                                findFriendById(id).setLabel(GeneralUtils.formatTime(location.getTimestamp()));
                                groupForm.setItems(friends);
                                groupForm.refresh();
                            }
                            continue;
                        }

                        String code = entries.nextToken();
                        // Each failed entry adds "Name, " to the list, so the text keeps a
                        // trailing comma. The name is the friend's, else the selection's (a
                        // looked-up person).
                        failedNames = failedNames
                                + (findFriendById(id) != null ? findFriendById(id) : findSelected(id)).getFirstName() + ", ";

                        try {
                            errorCode = Integer.valueOf(code);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String failureText = strings.getMessage(143) + " " + failedNames + " " + strings.getMessage(144) + "\n";
                    // Only the last failure's code picks the extra explanation appended to the
                    // list of names.
                    if (errorCode < 0) {
                        switch (errorCode) {
                            case -12:
                                failureText = failureText + " " + strings.getMessage(216);
                                break;
                            case -10:
                                failureText = failureText + " " + strings.getMessage(214);
                                break;
                            case -9:
                                failureText = failureText + " " + strings.getMessage(215);
                                break;
                            case -5:
                                failureText = failureText + "Location is not found.";
                                break;
                            default:
                                break;
                        }
                    }

                    // Finishes a pending lookup. The overlay points at the last selection entry,
                    // and the map centres on the last successful fix. An alert lists failures on
                    // the map, or on the group form when no fix arrived.
                    if (this.pendingFriendMap) {
                        this.pendingFriendMap = false;
                        overlay.setSelectionIndex(selection.size() - 1);
                        if (location != null) {
                            app.getDisplay().setCurrent(mapForm);
                            mapForm.handleEvent(13, location.toGisItem());
                            mapForm.applyStatusBar(indicator);
                            if (failedNames.length() > 0) {
                                app.getDisplay().setCurrent(new SimpleAlert(mapForm, SimpleAlert.TYPE_ERROR,
                                        failureText));
                            }
                        } else {
                            app.getDisplay().setCurrent(new SimpleAlert(groupForm, SimpleAlert.TYPE_ERROR, failureText));
                        }

                        this.pendingFriend = "";
                    }
                }

                this.applyUnreadCount(unread);
            }
        } else if (event == 22) {
            Message message;
            // The payload copy from event 34 decides the list: a note starting with "NaN" marks a
            // bookmark, and anything else a message.
            if ((message = (Message) ServiceRequest.payload).getNote().startsWith("NaN")) {
                for (int i = 0; i < bookmarks.size(); ++i) {
                    if (((Message) bookmarks.elementAt(i)).getMessageId() == message.getMessageId()) {
                        bookmarks.removeElementAt(i);
                    }
                }

                bookmarksForm.setItems(bookmarks);
                bookmarksForm.refresh();
            } else {
                for (int i = 0; i < messages.size(); ++i) {
                    if (((Message) messages.elementAt(i)).getMessageId() == message.getMessageId()) {
                        messages.removeElementAt(i);
                    }
                }

                messageListForm.setItems(messages);
                messageListForm.refresh();
            }
        } else if (event == 20) {
            // Open-message reply. Its second field is a comma list of attachment status strings,
            // which replace the matching attachments of the stored item. A message from someone
            // else lowers the unread count and updates both labels.
            String response = (String) data;
            DelimiterTokenizer tokenizer;
            (tokenizer = new DelimiterTokenizer(response, ";")).nextToken();
            String statuses = tokenizer.nextToken();
            Message message = (Message) ServiceRequest.payload;
            DelimiterTokenizer statusTokenizer = new DelimiterTokenizer(statuses, ",");
            if (message.getContactId() != app.getProfile().getSerialNumber()) {
                --unreadCount;
                if (unreadCount > 0) {
                    this.getItem(3).setText(strings.getMessage(129) + "(" + unreadCount + ")");
                } else {
                    this.getItem(3).setText(strings.getMessage(129));
                }

                messagesMenu.setUnreadCount(unreadCount);

                for (int i = 0; i < messages.size(); ++i) {
                    if (((Message) messages.elementAt(i)).getMessageId() == message.getMessageId()) {
                        while (statusTokenizer.hasMoreElements()) {
                            ((Message) messages.elementAt(i)).replaceAttachment(statusTokenizer.nextToken());
                        }

                        // The first read stamps an updated time; later opens keep it.
                        if (((Message) messages.elementAt(i)).getUpdatedTime() < 1L) {
                            ((Message) messages.elementAt(i)).setUpdatedTime(System.currentTimeMillis());
                        }

                        message = new Message((Message) messages.elementAt(i));
                    }
                }

                messageListForm.setItems(messages);
                messageListForm.refresh();
            } else {
                for (int i = 0; i < bookmarks.size(); ++i) {
                    if (((Message) bookmarks.elementAt(i)).getMessageId() == message.getMessageId()) {
                        while (statusTokenizer.hasMoreElements()) {
                            ((Message) bookmarks.elementAt(i)).replaceAttachment(statusTokenizer.nextToken());
                        }

                        message = new Message((Message) bookmarks.elementAt(i));
                    }
                }

                bookmarksForm.setItems(bookmarks);
                bookmarksForm.refresh();
            }

            // The updated copy opens in whichever list or composer is on screen.
            clearBusyIfIdle();
            if (messageListForm.isShown()) {
                messageListForm.showMessageViewer(message.getMessageId());
            } else if (bookmarksForm.isShown()) {
                bookmarksForm.openById(message.getMessageId());
            } else if (messageComposer.isShown()) {
                messageComposer.handleEvent(44, message);
            }
        } else if (event == 18) {
            String response = (String) data;
            DelimiterTokenizer tokenizer;
            // Page reply: the first field goes to setPageSize, the second to setTotalCount, and
            // each remaining field is one message. The same layout in the service 19 reply fills
            // bookmarks.
            String offset = (tokenizer = new DelimiterTokenizer(response, ";")).nextToken();
            String total = tokenizer.nextToken();
            messages.removeAllElements();

            while (tokenizer.hasMoreElements()) {
                String item = tokenizer.nextToken();
                messages.addElement(new Message(item, false));
            }

            MessagesForm.setTotalCount(Integer.valueOf(total));
            MessagesForm.setPageSize(Integer.valueOf(offset).intValue());
            messageListForm.setItems(messages);
            app.getDisplay().setCurrent(messageListForm);
            messageListForm.refresh();
        } else if (event == 19) {
            String response = (String) data;
            DelimiterTokenizer tokenizer;
            String offset = (tokenizer = new DelimiterTokenizer(response, ";")).nextToken();
            String total = tokenizer.nextToken();
            bookmarks.removeAllElements();

            while (tokenizer.hasMoreElements()) {
                String item = tokenizer.nextToken();
                bookmarks.addElement(new Message(item, false));
            }

            BookmarkList.setTotalCount(Integer.valueOf(total).intValue());
            BookmarkList.setPageSize(Integer.valueOf(offset).intValue());
            bookmarksForm.setItems(bookmarks);
            app.getDisplay().setCurrent(bookmarksForm);
            bookmarksForm.refresh();
        } else if (event == 15) {
            // Declared final so the Runnable below can read it.
            final String address = (String) data;
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("LOCATION2ADDRESS()->" + address);
            }

            // The dialog that asked sends the request before it is shown, and setCurrent only
            // queues the show: the reply is routed on the event thread, after that show.
            app.getDisplay().callSerially(new Runnable() {
                public final void run() {
                    if (bookmarkEditForm != null && bookmarkEditForm.isShown()) {
                        bookmarkEditForm.showStatus(address);
                    } else if (mapForm != null && mapForm.isShown()) {
                        mapForm.handleEvent(54, address);
                    }
                }
            });
        } else if (event == 16) {
            String response = (String) data;
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("ADDR2LOC()->" + response);
            }

            try {
                // The reply is "lat:lng", for example "48.2:16.3". When the result should become
                // the user's own location, the previous address is kept, the point is stored and
                // the map centres on the user. Otherwise the point is only shown. Text without ":"
                // throws and is caught below.
                String latitude = response.substring(0, response.indexOf(":"));
                String longitude = response.substring(response.indexOf(":") + 1);
                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("lat()->" + latitude);
                }

                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("lng()->" + longitude);
                }

                GeoLocation location;
                (location = new GeoLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 0.0F)).setAddress(pendingAddress);
                if (mapShowsLocation) {
                    location.setAddress(app.getLocation().getAddress());
                    setCurrentLocation(location);
                    this.showMyLocationOnMap();
                } else {
                    this.showLocationOnMap(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event == 17) {
            // Post reply: the first field is the new message id, set on the payload copy. Alerts
            // return to whichever of the camera, group or recipients forms is on screen, else to
            // the current active form.
            Message message = (Message) ServiceRequest.payload;
            String response = (String) data;
            DelimiterTokenizer tokenizer;
            message.setMessageId(Long.parseLong((tokenizer = new DelimiterTokenizer(response, ";")).nextToken()));
            tokenizer.nextToken();
            if (cameraForm != null && cameraForm.isShown()) {
                activeForm = cameraForm;
            } else if (groupForm != null && groupForm.isShown()) {
                activeForm = groupForm;
            } else if (recipientsForm != null && recipientsForm.isShown()) {
                activeForm = recipientsForm;
            }

            if (message.getNote() != null && !message.getNote().startsWith("NaN")) {
                app.getDisplay().setCurrent(new SimpleAlert(activeForm, strings.getMessage(26), strings.getMessage(186),
                        app.loadImage("al_ok.png")));
            } else {
                // A message without recipients is kept as a bookmark at the front of the list and
                // drawn on the map.
                message.setSelected(true);
                message.setCategory(Message.KIND_TEXT);
                bookmarks.insertElementAt(new Message(message), 0);
                bookmarksForm.setItems(bookmarks);
                bookmarksForm.refresh();
                mapForm.requestRedraw();
                app.getDisplay().setCurrent(new SimpleAlert(activeForm, strings.getMessage(26), strings.getMessage(187),
                        app.loadImage("al_ok.png")));
            }
        } else if (event == 23) {
            // Rank replies for events 37 and 48: the matching friend gets rank 1 or 0, and the
            // group form is shown again.
            Person person = (Person) ServiceRequest.payload;
            for (int i = 0; i < friends.size(); ++i) {
                if (((Person) friends.elementAt(i)).getSerialNumber() == person.getSerialNumber()) {
                    ((Person) friends.elementAt(i)).setRank(1);
                }
            }

            groupForm.setItems(friends);
            app.getDisplay().setCurrent(groupForm);
            groupForm.refresh();
        } else if (event == 24) {
            Person person = (Person) ServiceRequest.payload;
            for (int i = 0; i < friends.size(); ++i) {
                if (((Person) friends.elementAt(i)).getSerialNumber() == person.getSerialNumber()) {
                    ((Person) friends.elementAt(i)).setRank(0);
                }
            }

            groupForm.setItems(friends);
            app.getDisplay().setCurrent(groupForm);
            groupForm.refresh();
        } else if (event == 9) {
            Person person = (Person) ServiceRequest.payload;
            for (int i = 0; i < friends.size(); ++i) {
                if (((Person) friends.elementAt(i)).getSerialNumber() == person.getSerialNumber()) {
                    friends.removeElementAt(i);
                }
            }

            groupForm.setItems(friends);
            app.getDisplay().setCurrent(groupForm);
            groupForm.refresh();
        } else if (event == 12) {
            Item group = (Item) ServiceRequest.payload;
            // Drops the deleted group, matched by the id carried in payload.
            for (int i = 0; i < pendingRequests.size(); ++i) {
                if (((Item) pendingRequests.elementAt(i)).getId() == group.getId()) {
                    pendingRequests.removeElementAt(i);
                }
            }
        } else if (event == 11) {
            String response = (String) data;
            Item group;
            // A group that already had an id is updated in place. A new one takes the id returned
            // as the whole reply text, and a copy is appended.
            if ((group = (Item) ServiceRequest.payload).getId() > -1L) {
                for (int i = 0; i < pendingRequests.size(); ++i) {
                    if (((Item) pendingRequests.elementAt(i)).getId() == group.getId()) {
                        ((Item) pendingRequests.elementAt(i)).setText(group.getText());
                        ((Item) pendingRequests.elementAt(i)).setPriority(group.getPriority());
                        ((Item) pendingRequests.elementAt(i)).setCount(group.getCount());
                    }
                }
            } else {
                group.setId(Long.parseLong(response));
                pendingRequests.addElement(new Item(group));
            }
        } else if (event == 8) {
            // Add-friend reply: "id;gender;base", where a base starting with "NaN" becomes -1. A
            // known id only takes the new name. Otherwise a copy of the payload contact gets the
            // returned fields and is appended.
            String response = (String) data;
            DelimiterTokenizer tokenizer;
            long id = Long.parseLong((tokenizer = new DelimiterTokenizer(response, ";")).nextToken());
            byte gender = Byte.parseByte(tokenizer.nextToken());
            String baseNumber;
            if ((baseNumber = tokenizer.nextToken()).startsWith("NaN")) {
                baseNumber = "-1";
            }

            Person contact = new Person((Person) ServiceRequest.payload, false);
            if (hasFriendId(id)) {
                findFriend(id).setFirstName(contact.getFirstName());
            } else {
                contact.setSerialNumber(id);
                contact.setGender(gender);
                contact.setBaseNumber(Long.parseLong(baseNumber));
                friends.addElement(contact);
            }

            groupForm.setItems(friends);
            groupForm.attach(this);
            app.getDisplay().setCurrent(groupForm);
            groupForm.refresh();
            contactEditForm = null;
        } else if (event == 4) {
            // Storing the session id switches on report mode for later status updates.
            reportSession = (String) data;
        } else if (event == 5) {
            String response = (String) data;
            DelimiterTokenizer tokenizer;
            // Lookup reply: a first field starting with "0" means found, followed by id, phone,
            // encoded name, gender and encoded location. The person is added to the selection if
            // absent, and the overlay and map centre on them. Any other answer shows a not-found
            // alert.
            if ((tokenizer = new DelimiterTokenizer(response, ";")).nextToken().startsWith("0")) {
                long id = Long.parseLong(tokenizer.nextToken());
                String phone = tokenizer.nextToken();
                String name = tokenizer.nextToken();
                byte gender = Byte.parseByte(tokenizer.nextToken());
                GeoLocation location = new GeoLocation(TextCodec.decode(tokenizer.nextToken()));
                Person person;
                (person = new Person()).setFirstName(TextCodec.decode(name));
                person.setGender(gender);
                person.setSerialNumber(id);
                person.setPhoneNumber(phone);
                person.setLocation(location);
                person.setSelected(true);
                person.setVerified(true);
                person.setLabel(GeneralUtils.formatTime(location.getTimestamp()));

                int index;
                if ((index = indexInSelection(id)) < 0) {
                    selection.addElement(person);
                    index = selection.size() - 1;
                }

                overlay.setSelectionIndex(index);
                mapForm.setParent(this);
                app.getDisplay().setCurrent(mapForm);
                mapForm.handleEvent(13, location.toGisItem());
                mapForm.applyStatusBar(indicator);
                contactEditForm = null;
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(this, strings.getMessage(76), strings.getMessage(75),
                        app.loadImage("where.png")));
            }
        }

        // Runs after every branch that does not return early. Busy stays on while the map is still
        // loading.
        clearBusyIfIdle();
        if (mapForm != null && mapForm.isShown()) {
            mapForm.refresh();
        }
    }

    /**
     * Counts starting with "0" or "NaN" are not applied, so unreadCount then keeps its value. For
     * example, going from 2 to "5" shows the banner, plays the alarm sound, vibrates for 300 ms
     * and sets item 3's label to string 129 plus "(5)".
     */
    private void applyUnreadCount(String count) {
        if (!count.startsWith("0") && !count.startsWith("NaN")) {
            int previous = unreadCount;
            unreadCount = Integer.parseInt(count);
            if (previous != unreadCount) {
                if (unreadCount > 0) {
                    showBanner(strings.getMessage(182) + " " + count + " " + strings.getMessage(183));

                    try {
                        AlertType.ALARM.playSound(app.getDisplay());
                        app.getDisplay().vibrate(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    this.getItem(3).setText(strings.getMessage(129) + "(" + unreadCount + ")");
                } else {
                    this.getItem(3).setText(strings.getMessage(129));
                }

                messagesMenu.setUnreadCount(unreadCount);
            }
        }

    }

    /**
     * Failure handler keyed by the same service ids; target is text from the failed request.
     * Failures of services 3 and 4 show nothing, and unlisted ids only clear busy.
     */
    public final void dispatch(byte event, byte status, String target) {
        if (event == 19) {
            bookmarksForm.setItems(bookmarks);
            app.getDisplay().setCurrent(bookmarksForm);
            bookmarksForm.refresh();
        } else if (event == 15) {
            if (bookmarkEditForm != null) {
                bookmarkEditForm.showStatus("err");
            } else if (mapForm != null && mapForm.isShown()) {
                mapForm.handleEvent(54, "err");
            }
        } else if (event == 16) {
            app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                    strings.getMessage(162) + " " + strings.getMessage(219)));
        } else if (event == 8) {
            // Status 2 on an add offers an SMS invite to the number with its "p" prefix removed,
            // so "p123" becomes "123"; the answer arrives as event 49.
            if (status == 2) {
                targetName = target;
                if (targetName.startsWith("p")) {
                    targetName = targetName.substring(1);
                }

                app.getDisplay().setCurrent(new ConfirmAlert(this, strings.getMessage(0), targetName + " - "
                        + strings.getMessage(132) + "\n" + strings.getMessage(217), app.loadImage("al_quest.png"), 49));
            } else {
                app.getDisplay().setCurrent(new SimpleAlert(activeForm, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(142)));
            }
        } else if (event == 10) {
            if (status == -1) {
                // Clearing the flag makes the next due status update send the startup request
                // again.
                statusUpdatesEnabled = false;
                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(218)));
            }
        } else if (event != 3 && event != 4) {
            if (event == 5) {
                if (AppSettings.debugEnabled) {
                    AppSettings.Logger.appendLog("processServiceError(event)->" + event);
                }

                if (status == 2) {
                    targetName = target;
                    if (targetName.startsWith("p")) {
                        targetName = targetName.substring(1);
                    }

                    app.getDisplay().setCurrent(new ConfirmAlert(activeForm, strings.getMessage(0), targetName + " - "
                            + strings.getMessage(132) + "\n" + strings.getMessage(217), app.loadImage("al_quest.png"), 49));
                } else if (status == -10) {
                    app.getDisplay().setCurrent(new SimpleAlert(activeForm, SimpleAlert.TYPE_ERROR,
                            strings.getMessage(215)));
                } else {
                    app.getDisplay().setCurrent(new SimpleAlert(activeForm, SimpleAlert.TYPE_ERROR,
                            strings.getMessage(142)));
                }
            } else if (event == 17) {
                app.getDisplay().setCurrent(new SimpleAlert(activeForm, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(184)));
            }
        }

        clearBusyIfIdle();
        if (mapForm != null && mapForm.isShown()) {
            mapForm.refresh();
        }
    }

    /**
     * A fixed location sets the indicator and track subtype to 1, becomes the current location and
     * is passed on to an open tracking form. Without a fix, a live provider means searching (0)
     * and a null provider means off (-1).
     */
    public final void locationUpdated(PositionProvider provider, GeoLocation location) {
        if (location != null && location.isFixed()) {
            if (indicator.getLeftState() < 1) {
                clearBanner();
                // Signal a regained fix at most once every two minutes
                if (this.lastAlertTime < System.currentTimeMillis() - 120000L) {
                    this.lastAlertTime = System.currentTimeMillis();

                    try {
                        AlertType.INFO.playSound(app.getDisplay());
                        app.getDisplay().vibrate(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            indicator.setLeftState((byte) 1);
            app.getProfile().getTrack().setSubtype((byte) 1);
            location.setQuality((byte) 0);
            mapForm.applyStatusBar(indicator);
            app.getLocation().distanceTo(location);
            setCurrentLocation(location);
            if (this.trackingForm != null) {
                this.trackingForm.onLocationUpdate(location);
                return;
            }
        } else {
            if (provider != null) {
                indicator.setLeftState((byte) 0);
                app.getProfile().getTrack().setSubtype((byte) 0);
                return;
            }

            indicator.setLeftState((byte) -1);
            app.getProfile().getTrack().setSubtype((byte) -1);
        }

    }

    /**
     * States above 1 mark the location as searching and show a searching banner; lower states
     * remove the banner. A tracking form gets every state change.
     */
    public final void providerStateChanged(PositionProvider provider, int state) {
        if (AppSettings.debugEnabled) {
            AppSettings.Logger.appendLog("GPS.providerStateChanged()->" + state);
        }

        if (state > 1) {
            indicator.setLeftState((byte) 0);
            app.getProfile().getTrack().setSubtype((byte) 0);
            if (app.getProfile().getTrack().getSubtype() > -1) {
                showBanner(strings.getMessage(141) + "...");
            }
        } else {
            clearBanner();
            this.repaint();
        }

        if (this.trackingForm != null) {
            this.trackingForm.onSampleCount(state);
        }

    }

    /**
     * Used by checkGpsStatus on the location-API path only. It rebuilds the provider from fresh
     * criteria and attaches it on a worker thread without any alert.
     */
    private void scanForGps() {
        if (this.hasLocationApi) {
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("MainMenu.scanForGPS()->");
            }

            gpsCriteria.setEnabled(true);
            gpsCriteria.setAddress((String) null);
            this.locator.setCriteria(gpsCriteria);

            try {
                PositionProvider provider;
                if ((provider = PositionProvider.createProvider(gpsCriteria)) != null) {
                    this.locator.setProvider(provider);
                    this.retryGpsAsync(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts location updates. With the location API a provider is created from the shared
     * criteria and attached on a worker thread. Otherwise, when Bluetooth is available, a device
     * named by gpsAddress and gpsName is used when getGpsName() is longer than one
     * character after trimming, and a device scan is started when it is not. With neither, an
     * error is shown through event 4.
     */
    private void startLocationService() {
        // With the location API, a null provider shows an error at once. On the Bluetooth path,
        // locationPending is set, so checkGpsStatus rebuilds the connection if it is still pending
        // after about 60 seconds.
        showBanner(strings.getMessage(141) + "...");
        if (this.hasLocationApi) {
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("MainMenu.supportsLocationAPI()->");
            }

            gpsCriteria.setEnabled(true);
            gpsCriteria.setAddress((String) null);
            this.locator.setCriteria(gpsCriteria);

            try {
                PositionProvider provider;
                if ((provider = PositionProvider.createProvider(gpsCriteria)) != null) {
                    this.locator.setProvider(provider);
                    this.setUpGpsAsync(this, this);
                    return;
                }

                app.getDisplay().setCurrent(new SimpleAlert(this, SimpleAlert.TYPE_ERROR,
                        strings.getMessage(66)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (PositionProvider.hasBluetoothApi()) {
            if (AppSettings.debugEnabled) {
                AppSettings.Logger.appendLog("MainMenu.supportsBluetoothAPI()->");
            }

            gpsCriteria.setEnabled(false);
            this.locationPending = true;

            try {
                if (app.getGpsName().trim().length() > 1) {
                    gpsCriteria.setAddress(this.gpsAddress);
                    gpsCriteria.setModel(this.gpsName);
                    this.locator.setCriteria(gpsCriteria);
                    this.setUpGpsAsync(this, this);
                    return;
                }

                progressBar.setVisible(true);
                app.getDisplay().setCurrent(new SimpleAlert(this, strings.getMessage(83), strings.getMessage(86),
                        app.loadImage("al_info.png")));
                this.locator.setCriteria(gpsCriteria);
                this.scanBluetoothGps(this);
            } catch (Exception e) {
                this.handleEvent(4, e.getMessage());
            }
            return;
        }

        this.handleEvent(4, strings.getMessage(185));
    }

    /**
     * Creates the provider on its own thread, so a slow connection does not block the caller. A
     * null provider shows error "(1)". An exception shows error "(2)" on the location-API path,
     * and on the Bluetooth path falls back to a device scan.
     */
    private void setUpGpsAsync(final FormHost form, final MainMenu gpsListener) {
        showBanner(strings.getMessage(141) + "...");
        new Thread() {
            public final void run() {
                try {
                    MainMenu.this.locationPending = false;

                    try {
                        PositionProvider provider;
                        if ((provider = PositionProvider.createProvider(gpsCriteria)) == null) {
                            app.getDisplay().setCurrent(new SimpleAlert(form, SimpleAlert.TYPE_ERROR,
                                    strings.getMessage(66) + "(1) " + gpsCriteria.getAddress()));
                            return;
                        }

                        clearBusyIfIdle();
                        MainMenu.this.locator.setProvider(provider);
                        MainMenu.this.locator.getProvider().requestLocation(gpsListener, -1, 0, 0);
                    } catch (Exception e) {
                        if (gpsCriteria.isEnabled()) {
                            clearBusyIfIdle();
                            app.getDisplay().setCurrent(new SimpleAlert(form, SimpleAlert.TYPE_ERROR,
                                    strings.getMessage(66) + "(2) " + e.getMessage()));
                            return;
                        }

                        MainMenu.this.scanBluetoothGps(form);
                    }
                } catch (Exception e) {
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("setUpGPS().Exception->" + e.getMessage());
                    }

                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Same as setUpGpsAsync except that every failure is silent, because checkGpsStatus counts the
     * retries itself.
     */
    private void retryGpsAsync(final MainMenu gpsListener) {
        showBanner(strings.getMessage(141) + "...");
        new Thread() {
            public final void run() {
                try {
                    MainMenu.this.locationPending = false;

                    try {
                        PositionProvider provider;
                        if ((provider = PositionProvider.createProvider(gpsCriteria)) != null) {
                            clearBusyIfIdle();
                            MainMenu.this.locator.setProvider(provider);
                            MainMenu.this.locator.getProvider().requestLocation(gpsListener, -1, 0, 0);
                        }
                    } catch (Exception e) {
                        ;
                    }
                } catch (Exception e) {
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("setUpGPS().Exception->" + e.getMessage());
                    }

                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Queries nearby Bluetooth devices on a worker thread. Each failure maps to its own message: a
     * null result "(3)", a security refusal, an I/O error and anything else "(4)"; an empty list
     * gets a message of its own. Found devices open a list form that shares locator, so the chosen
     * device can be set on it.
     */
    public final void scanBluetoothGps(final FormHost form) {
        showBanner(strings.getMessage(150) + "...");
        new Thread() {
            public final void run() {
                try {
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("scanBlueToothGPS()->");
                    }

                    String[][] devices = null;
                    String error = null;

                    try {
                        if ((devices = PositionProvider.queryBluetooth()) == null) {
                            error = strings.getMessage(66) + "(3) ";
                        }
                    } catch (SecurityException e) {
                        error = strings.getMessage(67);
                    } catch (IOException e) {
                        error = strings.getMessage(66) + " " + strings.getMessage(68);
                    } catch (Exception e) {
                        error = strings.getMessage(33) + ". (4)";
                    }

                    if (error != null) {
                        app.getDisplay().setCurrent(new SimpleAlert(form, SimpleAlert.TYPE_ERROR, error));
                        return;
                    }

                    if (devices.length == 0) {
                        String noDevices = strings.getMessage(69);
                        app.getDisplay().setCurrent(new SimpleAlert(form, SimpleAlert.TYPE_ERROR, noDevices));
                        return;
                    }

                    clearBusyIfIdle();
                    MainMenu.this.gpsDeviceForm = new MapListForm(form, MainMenu.this.locator, strings.getMessage(70));
                    MainMenu.this.gpsDeviceForm.setItemsFromArray(devices);
                    app.getDisplay().setCurrent(MainMenu.this.gpsDeviceForm);
                    MainMenu.this.repaint();
                } catch (Exception e) {
                    if (AppSettings.debugEnabled) {
                        AppSettings.Logger.appendLog("scanBlueToothGPS().Exception->" + e.getMessage());
                    }

                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * The left indicator reflects the GPS fix state that locationUpdated and providerStateChanged
     * keep current.
     */
    public static boolean isLocationActive() {
        return indicator.isLeftOn();
    }

    public static boolean isLocationAvailable() {
        return indicator.isLeftOk();
    }

    /**
     * Writes the location both to the profile and to the app, so that code reading either one sees
     * the same fix.
     */
    public static void setCurrentLocation(GeoLocation location) {
        app.getProfile().setLocation(location);
        app.setLocation(location);
    }

    public static GeoLocation currentLocation() {
        return app.getLocation();
    }

    /**
     * Busy stays visible while the map is loading, so replies that finish first do not hide it too
     * early.
     */
    public static void clearBusyIfIdle() {
        if (!MapScreen.isMapLoaded()) {
            progressBar.setVisible(false);
        }

    }

    /**
     * Copies the list into two arrays, merge-sorts them by distance from the current location,
     * nearest first, and writes the order back into the same Vector.
     */
    private static void sortFriends(Vector list) {
        Person[] source = new Person[list.size()];
        Person[] sorted = new Person[list.size()];
        list.copyInto(source);
        System.arraycopy(source, 0, sorted, 0, source.length);
        mergeSortFriends(source, sorted, 0, sorted.length, 0);

        for (int i = 0; i < sorted.length; ++i) {
            list.setElementAt(sorted[i], i);
        }

    }

    /**
     * Merge sort that swaps the roles of source and target at each level, so no extra buffer is
     * needed. Ranges shorter than 7 are insertion-sorted in target. When the two sorted halves are
     * already in order, they are copied in one step. offset shifts source indices against target
     * ones and is 0 from sortFriends.
     */
    private static void mergeSortFriends(Person[] source, Person[] target, int low,
                                         int high, int offset) {
        int length;
        if ((length = high - low) < 7) {
            for (int i = low; i < high; ++i) {
                for (int j = i; j > low &&
                        compareByDistance(target[j - 1], target[j]) > 0; --j) {
                    swapElements(target, j, j - 1);
                }
            }

        } else {
            int destLow = low;
            int destHigh = high;
            low += offset;
            high += offset;
            int mid = low + high >> 1;
            mergeSortFriends(target, source, low, mid, -offset);
            mergeSortFriends(target, source, mid, high, -offset);
            if (compareByDistance(source[mid - 1], source[mid]) <= 0) {
                System.arraycopy(source, low, target, destLow, length);
            } else {
                int left = low;
                int right = mid;

                for (int i = destLow; i < destHigh; ++i) {
                    if (right < high && (left >= mid || compareByDistance(source[left], source[right]) > 0)) {
                        target[i] = source[right++];
                    } else {
                        target[i] = source[left++];
                    }
                }

            }
        }
    }

    /**
     * Returns 1 when the first person is farther from the current location and -1 otherwise, so
     * equal distances count as already in order.
     */
    private static int compareByDistance(Person first, Person second) {
        if (first.getLocation().distanceTo(app.getLocation())
                > second.getLocation().distanceTo(app.getLocation())) {
            return 1;
        } else {
            return -1;
        }
    }

    private static void swapElements(Object[] items, int first, int second) {
        Object item = items[first];
        items[first] = items[second];
        items[second] = item;
    }

    static {
        new Vector(4);
        // The overlay is built from the shared theme when the class loads, before any instance
        // exists, because event handlers and replies use it through static access.
        overlay = new MapOverlay(theme);
        pendingPlace = null;
        unreadCount = 0;
        activeForm = null;
        resourcesLoaded = false;
        targetName = null;
        statusUpdatesEnabled = true;
        mapShowsLocation = true;
        pendingAddress = "";
    }
}
