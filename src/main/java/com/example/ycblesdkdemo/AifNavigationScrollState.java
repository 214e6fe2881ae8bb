/*
 * Keeps a per-Activity stack of route strings so that going back can put the earlier page's views
 * back into the Activity's root instead of rebuilding them. Routes are built from the Activity's
 * own fields, which are read and written by reflection, and from the texts in the page's
 * ScrollView. beforePageShell saves the leaving route's scroll offset and records references to
 * the root's current children as a snapshot. attach then adds a pre-draw listener that resolves
 * the new route, updates the stack and, when the route was already on it, scrolls back to the
 * saved offset once layout allows. restorePreviousPage and restoreHomeIfPrevious re-add the
 * snapshot of the entry below the top of the stack and cut the stack down to it.
 */
package com.example.ycblesdkdemo;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/** Captures and restores navigation state for every Activity. */
public final class AifNavigationScrollState {
    private static final String TAG = "AifScrollState";
    /**
     * Keyed by Activity. The snapshots' views hold their Activity, so release drops the entry
     * when the Activity is destroyed.
     */
    private static final WeakHashMap<Activity, State> STATES = new WeakHashMap<>();
    /**
     * Names of Activity fields that are captured after each attach and written back when a
     * snapshot is restored; a name that no class in the Activity's hierarchy declares is skipped.
     */
    private static final String[] NAVIGATION_FIELDS = new String[]{
            "screen", "screenBackAction", "activeMetricDetailValueKey",
            "activeMetricDetailMeasureKey", "activeMineDetailPageKey",
            "activeHealthArchivePageKey", "activeBindPageKey", "activeScrollPageKey",
            "friendDetailPhone", "friendRequestsFromTab", "friendTab", "archiveTab",
            "archiveSelectedPhone", "friendDetailFromTab", "hBindWithTab", "homeAiPanelExpanded"
    };

    private AifNavigationScrollState() {
    }

    /**
     * Saves the leaving route's offset, clamped at 0, then snapshots the page with the same
     * ScrollView. It must run while root still holds the old page's children, because
     * capturePageSnapshot copies whatever children it finds there. Clearing activeScroll
     * afterwards means a second call before the next attach saves no offset.
     */
    public static void beforePageShell(Activity activity) {
        if (activity == null) {
            return;
        }
        State state = stateFor(activity);
        // If the weak reference has been cleared, no offset is saved, but a snapshot is still
        // taken with a null scroll and scrollY 0.
        ScrollView oldScroll = state.activeScroll == null ? null : state.activeScroll.get();
        if (oldScroll != null && !TextUtils.isEmpty(state.activeRoute)) {
            state.scrollPositions.put(state.activeRoute, Math.max(0, oldScroll.getScrollY()));
            Log.d(TAG, "before route=" + state.activeRoute + " y=" + oldScroll.getScrollY());
        }
        capturePageSnapshot(activity, state, oldScroll);
        state.activeScroll = null;
    }

    /**
     * Nothing is resolved at attach time: the route, the stack update and the field capture all
     * happen on the first pre-draw, so they see the fields and texts as they stand when the page
     * first draws.
     */
    public static void attach(Activity activity, ScrollView scroll) {
        if (activity == null || scroll == null) {
            return;
        }
        State state = stateFor(activity);
        state.activeScroll = new WeakReference<>(scroll);
        ViewTreeObserver observer = scroll.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            private String route;
            private int restoreY = -1;
            private int attempts;
            private boolean prepared;

            @Override
            public boolean onPreDraw() {
                // Runs only on the first pass; later passes only retry the scroll.
                if (!prepared) {
                    route = resolveRoute(activity, scroll);
                    restoreY = prepareTransition(state, route);
                    captureActiveFields(activity, state);
                    Log.d(TAG, "attach target=" + route + " restoreY=" + restoreY
                            + " currentY=" + scroll.getScrollY() + " stack=" + state.navigationStack);
                    prepared = true;
                }
                // restoreY is -1 for a new route or a route with no saved offset, and 0 means the
                // top, so there is nothing to scroll; the listener removes itself and lets the
                // draw go ahead.
                if (restoreY <= 0) {
                    remove(scroll, this);
                    return true;
                }
                // maxScroll is the child's height minus the viewport inside the padding; e.g. a
                // 3000 px child in a 1000 px view with 20 px top and bottom padding gives a
                // viewport of 960 and a maxScroll of 2040.
                int maxScroll = 0;
                if (scroll.getChildCount() > 0) {
                    int viewport = Math.max(0, scroll.getMeasuredHeight()
                            - scroll.getPaddingTop() - scroll.getPaddingBottom());
                    maxScroll = Math.max(0, scroll.getChildAt(0).getMeasuredHeight() - viewport);
                }
                attempts++;
                // A zero maxScroll means the child has no scrollable height yet, so this frame is
                // cancelled by returning false and a layout is requested; because attempts is
                // counted first, this happens at most 7 times before scrolling anyway.
                if (maxScroll == 0 && attempts < 8) {
                    scroll.requestLayout();
                    return false;
                }
                // Clamps the target to the current range; e.g. restoreY 2500 with maxScroll 2040
                // scrolls to 2040 and, since maxScroll is below restoreY, keeps requesting layouts
                // until the content is tall enough or 8 attempts have passed.
                int y = Math.min(restoreY, maxScroll);
                scroll.scrollTo(0, y);
                boolean finalPass = maxScroll >= restoreY || attempts >= 8;
                // Finishes only when the scroll took effect and either the whole target fit or the
                // attempts are used up; otherwise it skips this frame and asks for another layout.
                if (scroll.getScrollY() == y && finalPass) {
                    remove(scroll, this);
                    return true;
                }
                scroll.requestLayout();
                return false;
            }
        });
    }

    /**
     * Restores only when the entry just below the top is the plain "HOME" route; e.g. the stack
     * [HOME, BIND:x] targets index 0, while [HOME, HEALTH, BIND:x] returns false and changes
     * nothing.
     */
    public static boolean restoreHomeIfPrevious(Activity activity) {
        if (activity == null) {
            return false;
        }
        State state = stateFor(activity);
        int target = state.navigationStack.size() - 2;
        if (target >= 0 && "HOME".equals(state.navigationStack.get(target))) {
            return restoreSnapshot(activity, state, target);
        }
        return false;
    }

    /**
     * Targets the entry below the top of the stack. A stack with fewer than two routes gives a
     * negative index and returns false, and so does a target with no usable snapshot.
     */
    public static boolean restorePreviousPage(Activity activity) {
        if (activity == null) {
            return false;
        }
        State state = stateFor(activity);
        int target = state.navigationStack.size() - 2;
        if (target < 0) {
            return false;
        }
        return restoreSnapshot(activity, state, target);
    }

    /**
     * Clears screenBackAction before running it, so each stored action runs at most once and the
     * action itself can store a new one. Returns false when the field is absent or not a Runnable,
     * or when anything throws, including the action.
     */
    public static boolean runScreenBackAction(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            Field field = findField(activity.getClass(), "screenBackAction");
            if (field == null) {
                return false;
            }
            Object screenBackAction = field.get(activity);
            if (!(screenBackAction instanceof Runnable)) {
                return false;
            }
            field.set(activity, null);
            ((Runnable) screenBackAction).run();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Drops the Activity's routes, snapshots and detached views; called when it is destroyed. */
    public static synchronized void release(Activity activity) {
        STATES.remove(activity);
    }

    /**
     * Creates the State on first use; it is synchronized with release because WeakHashMap is not
     * thread-safe.
     */
    private static synchronized State stateFor(Activity activity) {
        State state = STATES.get(activity);
        if (state == null) {
            state = new State();
            STATES.put(activity, state);
        }
        return state;
    }

    /**
     * An empty stack, or a route not already on it, pushes the route and asks for no restore. A
     * route already on the stack pops everything above its last occurrence and restores its saved
     * offset; e.g. [HOME, A, B] with route A becomes [HOME, A] and returns A's offset, or -1 if
     * none was saved. Attaching the active route again leaves the stack as it is and also
     * restores.
     */
    private static int prepareTransition(State state, String route) {
        boolean restoreRequested = true;
        if (state.navigationStack.isEmpty()) {
            state.navigationStack.add(route);
            restoreRequested = false;
        } else if (!TextUtils.equals(state.activeRoute, route)) {
            int existing = state.navigationStack.lastIndexOf(route);
            if (existing >= 0) {
                while (state.navigationStack.size() > existing + 1) {
                    state.navigationStack.remove(state.navigationStack.size() - 1);
                }
            } else {
                state.navigationStack.add(route);
                restoreRequested = false;
            }
        }
        state.activeRoute = route;
        Integer restored = restoreRequested ? state.scrollPositions.get(route) : null;
        return restored == null ? -1 : Math.max(0, restored);
    }

    /**
     * Stores nothing unless activeRoute is set and the Activity's "root" field is a ViewGroup with
     * at least one child. The snapshot replaces any earlier one for the same route.
     */
    private static void capturePageSnapshot(Activity activity, State state, ScrollView scroll) {
        if (TextUtils.isEmpty(state.activeRoute)) {
            return;
        }
        ViewGroup root = readViewGroupField(activity, "root");
        if (root == null || root.getChildCount() == 0) {
            return;
        }
        PageSnapshot snapshot = new PageSnapshot();
        snapshot.route = state.activeRoute;
        snapshot.scroll = scroll;
        snapshot.scrollY = scroll == null ? 0 : Math.max(0, scroll.getScrollY());
        // The values are copied rather than shared, because captureActiveFields clears and refills
        // activeFieldValues on the next attach.
        snapshot.fieldValues.putAll(state.activeFieldValues);
        for (int index = 0; index < root.getChildCount(); index++) {
            snapshot.rootChildren.add(root.getChildAt(index));
        }
        state.pageSnapshots.put(snapshot.route, snapshot);
        Log.d(TAG, "snapshot route=" + snapshot.route + " children=" + snapshot.rootChildren.size()
                + " y=" + snapshot.scrollY);
    }

    /**
     * Replaces the previous page's values with the current value of each navigation field; a field
     * whose read throws is left out.
     */
    private static void captureActiveFields(Activity activity, State state) {
        state.activeFieldValues.clear();
        for (String name : NAVIGATION_FIELDS) {
            Field field = findField(activity.getClass(), name);
            if (field == null) {
                continue;
            }
            try {
                state.activeFieldValues.put(name, field.get(activity));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Re-adds the snapshot of the route at targetIndex to root and returns true. It returns false
     * and changes nothing when the index is out of range, the snapshot or root is missing, or the
     * snapshot has no children.
     */
    private static boolean restoreSnapshot(Activity activity, State state, int targetIndex) {
        if (targetIndex < 0 || targetIndex >= state.navigationStack.size()) {
            return false;
        }
        String target = state.navigationStack.get(targetIndex);
        PageSnapshot snapshot = state.pageSnapshots.get(target);
        ViewGroup root = readViewGroupField(activity, "root");
        if (snapshot == null || root == null || snapshot.rootChildren.isEmpty()) {
            return false;
        }
        String oldRoute = state.activeRoute;
        root.removeAllViews();
        restoreFields(activity, snapshot.fieldValues);
        for (View child : snapshot.rootChildren) {
            // A child that still has a parent is removed from it first, because addView throws
            // IllegalStateException for a view that already has a parent.
            ViewParent oldParent = child.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(child);
            }
            root.addView(child);
        }
        // The snapshot's ScrollView becomes the active one again, both here and in the Activity's
        // activeScrollView field, and its offset is recorded so that a later attach of this route
        // restores it.
        if (snapshot.scroll != null) {
            snapshot.scroll.scrollTo(0, snapshot.scrollY);
            setFieldValue(activity, "activeScrollView", snapshot.scroll);
            state.activeScroll = new WeakReference<>(snapshot.scroll);
            state.scrollPositions.put(target, snapshot.scrollY);
        } else {
            state.activeScroll = null;
        }
        // Cuts the stack so the restored route is on top; e.g. [HOME, A, B] with targetIndex 0
        // leaves [HOME].
        while (state.navigationStack.size() > targetIndex + 1) {
            state.navigationStack.remove(state.navigationStack.size() - 1);
        }
        state.activeRoute = target;
        state.activeFieldValues.clear();
        state.activeFieldValues.putAll(snapshot.fieldValues);
        // The page being left is no longer on the stack, so its snapshot is dropped; the restored
        // route keeps its own snapshot.
        if (!TextUtils.isEmpty(oldRoute) && !TextUtils.equals(oldRoute, target)) {
            state.pageSnapshots.remove(oldRoute);
        }
        // Fields that the class does not declare are skipped, and a failed set is ignored.
        setFieldValue(activity, "pendingScrollY", -1);
        setFieldValue(activity, "pendingScrollPageKey", "");
        setFieldValue(activity, "resetPageNavigationOnNextRender", false);
        root.requestLayout();
        root.invalidate();
        Log.d(TAG, "restore snapshot target=" + target + " y=" + snapshot.scrollY
                + " stack=" + state.navigationStack);
        return true;
    }

    private static void restoreFields(Activity activity, Map<String, Object> fieldValues) {
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            setFieldValue(activity, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Missing fields and sets that throw, such as a type mismatch, are ignored without notice.
     */
    private static void setFieldValue(Activity activity, String name, Object value) {
        try {
            Field field = findField(activity.getClass(), name);
            if (field != null) {
                field.set(activity, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the field is absent, cannot be read, or is not a ViewGroup.
     */
    private static ViewGroup readViewGroupField(Activity activity, String name) {
        try {
            Field field = findField(activity.getClass(), name);
            Object value = field == null ? null : field.get(activity);
            return value instanceof ViewGroup ? (ViewGroup) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Starts from the upper-cased screen field ("UNKNOWN" when it is empty) and adds a qualifier
     * for screens that can show different content under one value, so each gets its own stack
     * entry and offset. E.g. screen "metric_detail" with value key "hr" and measure key "day"
     * gives "METRIC_DETAIL:hr:day". Text qualifiers come from the first non-glyph text in the
     * ScrollView.
     */
    private static String resolveRoute(Activity activity, ScrollView scroll) {
        String screen = readFieldText(activity, "screen").toUpperCase(Locale.US);
        if (TextUtils.isEmpty(screen)) {
            screen = "UNKNOWN";
        }
        switch (screen) {
            case "MINE_DETAIL":
                return screen + ":" + firstMeaningfulText(scroll);
            case "HEALTH_ARCHIVE":
                return archiveRoute(activity, scroll);
            case "HEALTH":
                // A HEALTH screen with a pending back action is keyed as a subpage by its first
                // text, so it does not share the plain HEALTH route.
                if (hasScreenBackAction(activity)) {
                    return "SUBPAGE:" + firstMeaningfulText(scroll);
                }
                return screen;
            case "BIND":
                return screen + ":" + firstMeaningfulText(scroll);
            case "METRIC_DETAIL":
                return screen + ":" + readFieldText(activity, "activeMetricDetailValueKey")
                        + ":" + readFieldText(activity, "activeMetricDetailMeasureKey");
            case "METRIC_REFERENCE":
                return screen + ":" + readFieldText(activity, "activeMetricDetailValueKey");
            case "FRIEND_DETAIL":
                return screen + ":" + readFieldText(activity, "friendDetailPhone");
            case "FRIEND_REQUESTS":
                return screen + ":" + readFieldText(activity, "friendRequestsFromTab");
            default:
                return screen;
        }
    }

    /**
     * Tells the archive views apart by whether the ScrollView's first 80 texts contain both labels
     * of a pair. The editor pair is tested first, so content matching both pairs is keyed as the
     * editor, and only the editor and detail routes carry the selected phone.
     */
    private static String archiveRoute(Activity activity, ScrollView scroll) {
        String target = readFieldText(activity, "archiveSelectedPhone");
        if (containsText(scroll, "姓名") && containsText(scroll, "关系")) {
            return "HEALTH_ARCHIVE:EDITOR:" + target;
        }
        if (containsText(scroll, "身高") && containsText(scroll, "体重")) {
            return "HEALTH_ARCHIVE:DETAIL:" + target;
        }
        return "HEALTH_ARCHIVE:OVERVIEW";
    }

    private static boolean hasScreenBackAction(Activity activity) {
        try {
            Field field = findField(activity.getClass(), "screenBackAction");
            return field != null && field.get(activity) instanceof Runnable;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String readFieldText(Activity activity, String name) {
        try {
            Field field = findField(activity.getClass(), name);
            Object value = field == null ? null : field.get(activity);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Walks from the runtime class up through its superclasses, so fields declared in a base class
     * are found; returns null when no class declares the name. setAccessible lets private fields
     * be read and written.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Collects up to 8 non-blank texts in depth-first order and returns the first one, normalized,
     * that is not a navigation glyph or back label; returns "page" when none qualifies.
     */
    private static String firstMeaningfulText(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts, 8);
        for (String text : texts) {
            String normalized = normalizeText(text);
            if (!isNavigationGlyph(normalized)) {
                return normalized;
            }
        }
        return "page";
    }

    private static boolean containsText(View root, String expected) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts, 80);
        for (String text : texts) {
            if (normalizeText(text).contains(expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order traversal; a TextView's text is added only if it is not blank after trimming, and
     * the traversal stops descending once the list reaches limit.
     */
    private static void collectTexts(View view, List<String> texts, int limit) {
        if (view == null || texts.size() >= limit) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && !TextUtils.isEmpty(text.toString().trim())) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount() && texts.size() < limit; index++) {
                collectTexts(group.getChildAt(index), texts, limit);
            }
        }
    }

    /**
     * Collapses whitespace runs to one space, trims, and cuts to 48 characters to keep route keys
     * bounded; e.g. "  Heart\n  rate " becomes "Heart rate".
     */
    private static String normalizeText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return normalized.length() > 48 ? normalized.substring(0, 48) : normalized;
    }

    /**
     * Counts as navigation chrome: empty text, a single arrow or close glyph, runs of arrows mixed
     * with whitespace, and any text ending with the back label.
     */
    private static boolean isNavigationGlyph(String value) {
        return TextUtils.isEmpty(value)
                || "‹".equals(value)
                || "›".equals(value)
                || "×".equals(value)
                || value.matches("^[<>←→‹›\\s]+$")
                || "返回".equals(value)
                || value.endsWith("返回");
    }

    /**
     * Uses the view's current observer and checks isAlive, because removing a listener from an
     * observer that is no longer alive throws.
     */
    private static void remove(ScrollView scroll, ViewTreeObserver.OnPreDrawListener listener) {
        ViewTreeObserver observer = scroll.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(listener);
        }
    }

    /**
     * scrollPositions maps each route to its last offset, pageSnapshots maps each route to its
     * captured views, and navigationStack is the route history with the current route last.
     */
    private static final class State {
        final Map<String, Integer> scrollPositions = new HashMap<>();
        final Map<String, PageSnapshot> pageSnapshots = new HashMap<>();
        final Map<String, Object> activeFieldValues = new HashMap<>();
        final List<String> navigationStack = new ArrayList<>();
        String activeRoute = "";
        WeakReference<ScrollView> activeScroll;
    }

    /**
     * rootChildren holds strong references to the page's views, so they can be re-added after root
     * has been cleared.
     */
    private static final class PageSnapshot {
        String route = "";
        ScrollView scroll;
        int scrollY;
        final List<View> rootChildren = new ArrayList<>();
        final Map<String, Object> fieldValues = new HashMap<>();
    }
}
