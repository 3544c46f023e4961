/*
 * Maps the three data-privacy consent layouts to their generated binding classes for the data
 * binding library. A static table turns each layout resource id into a local constant.
 * getDataBinder then checks the root view's tag against the tag expected for that layout and
 * creates the matching binding. collectDependencies adds the base adapters mapper, so layouts not
 * listed here can be resolved through it.
 */
package cz.ixvofen.lib.dataprivacy;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import bindings.ActivityDataPrivacyConsentBinding;
import bindings.FragmentDataPrivacyConsentMainBinding;
import bindings.FragmentDataPrivacyConsentPreferencesBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYDATAPRIVACYCONSENT = 1;

  private static final int LAYOUT_FRAGMENTDATAPRIVACYCONSENTMAIN = 2;

  private static final int LAYOUT_FRAGMENTDATAPRIVACYCONSENTPREFERENCES = 3;

  /**
   * SparseIntArray.get returns 0 for an unknown key, so the constants start at 1 and 0 means the
   * layout is not one of these three.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(dataprivacy.R.layout.activity_data_privacy_consent, LAYOUT_ACTIVITYDATAPRIVACYCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(dataprivacy.R.layout.fragment_data_privacy_consent_main, LAYOUT_FRAGMENTDATAPRIVACYCONSENTMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(dataprivacy.R.layout.fragment_data_privacy_consent_preferences, LAYOUT_FRAGMENTDATAPRIVACYCONSENTPREFERENCES);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDATAPRIVACYCONSENT: {
          // The tag identifies the layout variant the view was inflated from, so a view from
          // another layout can't be bound to this class.
          if("layout/activity_data_privacy_consent_0".equals(tag)) {
            return new ActivityDataPrivacyConsentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_data_privacy_consent is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDATAPRIVACYCONSENTMAIN: {
          if("layout/fragment_data_privacy_consent_main_0".equals(tag)) {
            return new FragmentDataPrivacyConsentMainBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_data_privacy_consent_main is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDATAPRIVACYCONSENTPREFERENCES: {
          if("layout/fragment_data_privacy_consent_preferences_0".equals(tag)) {
            return new FragmentDataPrivacyConsentPreferencesBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_data_privacy_consent_preferences is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
