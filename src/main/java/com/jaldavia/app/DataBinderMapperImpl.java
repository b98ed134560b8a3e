/*
 * Turns the root view of an inflated data-binding layout into the binding class for that layout.
 * It also answers two reverse lookups: tag string to layout id, and variable id to name.
 * getDataBinder first converts the R.layout id into a local number from 1 to 12 through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then checks the view's tag against the single tag string that
 * layout's root carries before it builds the binding. getLayoutId and convertBrIdToString read two
 * holder classes that the JVM loads only on first use. collectDependencies names the base adapters
 * mapper as the one further mapper.
 */
package com.jaldavia.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaldavia.app.databinding.ActivityIntroductionBindingImpl;
import com.jaldavia.app.databinding.FragmentTutorialImageBindingImpl;
import com.jaldavia.app.databinding.FragmentTutorialWelcomeBindingImpl;
import com.jaldavia.app.databinding.FragmentFavoriteEditBindingImpl;
import com.jaldavia.app.databinding.FragmentSettingsMenuBindingImpl;
import com.jaldavia.app.databinding.FragmentSubscriptionsBindingImpl;
import com.jaldavia.app.databinding.ItemAddLocationHintBindingImpl;
import com.jaldavia.app.databinding.ItemCurrentLocationBindingImpl;
import com.jaldavia.app.databinding.ItemFavoriteLocationBindingImpl;
import com.jaldavia.app.databinding.ItemFavoritesHeaderBindingImpl;
import com.jaldavia.app.databinding.ItemSubscriptionButtonBindingImpl;
import com.jaldavia.app.databinding.UnifiedAdBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps each data-binding layout (root tag "layout/NAME_0") to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Local numbers for the twelve layouts. They only need to be distinct and above zero, because
     * 0 is what the lookup returns for an unknown layout. They need not follow declaration order:
     * fragment_subscriptions is 11 while activity_introduction is 9.
     */
    private static final int LAYOUT_ITEMADDLOCATIONHINT = 1;
    private static final int LAYOUT_ITEMCURRENTLOCATION = 2;
    private static final int LAYOUT_ITEMFAVORITELOCATION = 3;
    private static final int LAYOUT_ITEMFAVORITESHEADER = 4;
    private static final int LAYOUT_ITEMSUBSCRIPTIONBUTTON = 5;
    private static final int LAYOUT_UNIFIEDAD = 6;
    private static final int LAYOUT_FRAGMENTFAVORITEEDIT = 7;
    private static final int LAYOUT_FRAGMENTSETTINGSMENU = 8;
    private static final int LAYOUT_FRAGMENTSUBSCRIPTIONS = 11;
    private static final int LAYOUT_ACTIVITYINTRODUCTION = 9;
    private static final int LAYOUT_FRAGMENTTUTORIALIMAGE = 10;
    private static final int LAYOUT_FRAGMENTTUTORIALWELCOME = 12;

    /**
     * Maps R.layout ids to the local numbers. The static block below fills it once, when the class
     * loads and before any lookup.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_add_location_hint, LAYOUT_ITEMADDLOCATIONHINT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_current_location, LAYOUT_ITEMCURRENTLOCATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_favorite_location, LAYOUT_ITEMFAVORITELOCATION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_favorites_header, LAYOUT_ITEMFAVORITESHEADER);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_subscription_button, LAYOUT_ITEMSUBSCRIPTIONBUTTON);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.unified_ad, LAYOUT_UNIFIEDAD);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_favorite_edit, LAYOUT_FRAGMENTFAVORITEEDIT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings_menu, LAYOUT_FRAGMENTSETTINGSMENU);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_subscriptions, LAYOUT_FRAGMENTSUBSCRIPTIONS);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_introduction, LAYOUT_ACTIVITYINTRODUCTION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tutorial_image, LAYOUT_FRAGMENTTUTORIALIMAGE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_tutorial_welcome, LAYOUT_FRAGMENTTUTORIALWELCOME);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // SparseIntArray.get returns 0 for an absent key, so a layout that is not listed skips the
        // switch and yields null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // A root view without a tag fails at once with an exception instead of falling through
            // to null.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts exactly one tag. For example, R.layout.unified_ad maps to 6, and
            // the view's tag must then equal "layout/unified_ad_0"; any other tag throws an
            // IllegalArgumentException that names the tag received.
            switch (localizedLayoutId) {
                case LAYOUT_ITEMADDLOCATIONHINT:
                    if ("layout/item_add_location_hint_0".equals(tag)) {
                        return new ItemAddLocationHintBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_add_location_hint is invalid. Received: " + tag);
                case LAYOUT_ITEMCURRENTLOCATION:
                    if ("layout/item_current_location_0".equals(tag)) {
                        return new ItemCurrentLocationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_current_location is invalid. Received: " + tag);
                case LAYOUT_ITEMFAVORITELOCATION:
                    if ("layout/item_favorite_location_0".equals(tag)) {
                        return new ItemFavoriteLocationBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_favorite_location is invalid. Received: " + tag);
                case LAYOUT_ITEMFAVORITESHEADER:
                    if ("layout/item_favorites_header_0".equals(tag)) {
                        return new ItemFavoritesHeaderBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_favorites_header is invalid. Received: " + tag);
                case LAYOUT_ITEMSUBSCRIPTIONBUTTON:
                    if ("layout/item_subscription_button_0".equals(tag)) {
                        return new ItemSubscriptionButtonBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_subscription_button is invalid. Received: " + tag);
                case LAYOUT_UNIFIEDAD:
                    if ("layout/unified_ad_0".equals(tag)) {
                        return new UnifiedAdBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for unified_ad is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTFAVORITEEDIT:
                    if ("layout/fragment_favorite_edit_0".equals(tag)) {
                        return new FragmentFavoriteEditBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_favorite_edit is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTSETTINGSMENU:
                    if ("layout/fragment_settings_menu_0".equals(tag)) {
                        return new FragmentSettingsMenuBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_settings_menu is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTSUBSCRIPTIONS:
                    if ("layout/fragment_subscriptions_0".equals(tag)) {
                        return new FragmentSubscriptionsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_subscriptions is invalid. Received: " + tag);
                case LAYOUT_ACTIVITYINTRODUCTION:
                    if ("layout/activity_introduction_0".equals(tag)) {
                        return new ActivityIntroductionBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_introduction is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTTUTORIALIMAGE:
                    if ("layout/fragment_tutorial_image_0".equals(tag)) {
                        return new FragmentTutorialImageBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_tutorial_image is invalid. Received: " + tag);
                case LAYOUT_FRAGMENTTUTORIALWELCOME:
                    if ("layout/fragment_tutorial_welcome_0".equals(tag)) {
                        return new FragmentTutorialWelcomeBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_tutorial_welcome is invalid. Received: " + tag);
            }
        }
        // Only layouts missing from INTERNAL_LAYOUT_ID_LOOKUP reach this line.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if (views == null || views.length == 0) {
            return null;
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag gives 0, the same "no layout" answer as an unknown tag.
        if (tag == null) {
            return 0;
        }
        // The first call loads InnerLayoutIdLookup. For example, "layout/fragment_settings_menu_0"
        // gives R.layout.fragment_settings_menu, and an unlisted tag gives null, which becomes 0.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // For example, BR.location, id 8, gives "location"; an id not in the table gives null from
        // SparseArray.get.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single dependency added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The base adapters library's mapper is the only dependency listed.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Holder class that the JVM builds only when convertBrIdToString first touches it. It lists
     * all fourteen BR ids, 0 to 13, with the field name of each as its string.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(14);

        static {
            sKeys.put(BR._all, "_all");
            sKeys.put(BR.enabled, "enabled");
            sKeys.put(BR.nativeAd, "nativeAd");
            sKeys.put(BR.deleteListener, "deleteListener");
            sKeys.put(BR.subtitle, "subtitle");
            sKeys.put(BR.location, "location");
            sKeys.put(BR.buttonText, "buttonText");
            sKeys.put(BR.swiped, "swiped");
            sKeys.put(BR.value, "value");
            sKeys.put(BR.extrasVisible, "extrasVisible");
            sKeys.put(BR.loading, "loading");
            sKeys.put(BR.position, "position");
            sKeys.put(BR.skipVisible, "skipVisible");
            sKeys.put(BR.textResource, "textResource");
        }
    }

    /**
     * Holder class built on the first getLayoutId call. Its twelve keys are the same tags that
     * getDataBinder checks, each mapped back to its R.layout id, so this table and the switch
     * above must change together.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

        static {
            sKeys.put("layout/item_add_location_hint_0", R.layout.item_add_location_hint);
            sKeys.put("layout/item_current_location_0", R.layout.item_current_location);
            sKeys.put("layout/item_favorite_location_0", R.layout.item_favorite_location);
            sKeys.put("layout/item_favorites_header_0", R.layout.item_favorites_header);
            sKeys.put("layout/item_subscription_button_0", R.layout.item_subscription_button);
            sKeys.put("layout/unified_ad_0", R.layout.unified_ad);
            sKeys.put("layout/fragment_favorite_edit_0", R.layout.fragment_favorite_edit);
            sKeys.put("layout/fragment_settings_menu_0", R.layout.fragment_settings_menu);
            sKeys.put("layout/fragment_subscriptions_0", R.layout.fragment_subscriptions);
            sKeys.put("layout/activity_introduction_0", R.layout.activity_introduction);
            sKeys.put("layout/fragment_tutorial_image_0", R.layout.fragment_tutorial_image);
            sKeys.put("layout/fragment_tutorial_welcome_0", R.layout.fragment_tutorial_welcome);
        }
    }
}
