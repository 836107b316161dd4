/*
 * Hosts the shipping step as two tabs in a ViewPager linked to a TabLayout: position 0 is the
 * delivery form and position 1 the pickup branch list. canPressNext forwards to whichever tab is
 * shown. A page listener shows or hides PaymentActivity's confirmButton as the tabs change.
 * onCreateView gives the pickup tab the activity as its delegate, so the host activity must be a
 * PaymentActivity for the casts here to hold.
 */
package com.pririnia.yaponamama.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.PaymentActivity;

@SuppressWarnings("all")
public class PaymentShippingFragment extends Fragment implements PaymentActivity.CanPressNext {

   /**
    * Created once per host instance. getItem hands back these same objects, and onAttachFragment
    * swaps in the tabs the pager restores after a recreation, so state read from them is the
    * state of the tabs.
    */
   PaymentShippingDeliveryFragment paymentShippingDeliveryFragment = new PaymentShippingDeliveryFragment();
   PaymentShippingPickupFragment paymentShippingPickupFragment = new PaymentShippingPickupFragment();

   TabLayout tabLayout;

   ViewPager viewPager;

   @Override
   public void onAttachFragment(Fragment childFragment) {
      super.onAttachFragment(childFragment);
      if (childFragment instanceof PaymentShippingDeliveryFragment) {
         paymentShippingDeliveryFragment = (PaymentShippingDeliveryFragment) childFragment;
      } else if (childFragment instanceof PaymentShippingPickupFragment) {
         paymentShippingPickupFragment = (PaymentShippingPickupFragment) childFragment;
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View inflatedView = inflater.inflate(R.layout.fragment_payment_shipping, container, false);
      // Set here so the pickup tab's check listener has a delegate to call once a branch is
      // chosen.
      paymentShippingPickupFragment.setDelegate((PaymentActivity) getActivity());
      tabLayout = (TabLayout) inflatedView.findViewById(R.id.tab_layout);
      viewPager = (ViewPager) inflatedView.findViewById(R.id.view_pager);
      viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
         @Override
         public Fragment getItem(int position) {
            Fragment fragment;
            // Any position other than 0 maps to pickup; getCount limits positions to 0 and 1.
            switch (position) {
               case 0:
                  fragment = paymentShippingDeliveryFragment;
                  break;
               default:
                  fragment = paymentShippingPickupFragment;
                  break;
            }
            return fragment;
         }

         @Override
         public int getCount() {
            return 2;
         }

         @Override
         public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
               case 0:
                  title = "Доставка";
                  break;
               default:
                  title = "Самовывоз";
                  break;
            }
            return title;
         }
      });
      // Builds the tabs from the adapter's page titles, so it has to run after setAdapter.
      tabLayout.setupWithViewPager(viewPager);
      viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

         }

         @Override
         public void onPageSelected(int position) {
            // The delivery tab always shows the confirm button. The pickup tab hides it only while
            // no branch is checked, and that tab's own listener shows it again once one is.
            switch (position) {
               case 0:
                  ((PaymentActivity) getActivity()).confirmButton.setVisibility(View.VISIBLE);
                  break;
               case 1:
                  if (paymentShippingPickupFragment.radioGroup.getCheckedRadioButtonId() < 0)
                     ((PaymentActivity) getActivity()).confirmButton.setVisibility(View.GONE);
                  break;
            }
         }

         @Override
         public void onPageScrollStateChanged(int state) {

         }
      });
      return inflatedView;
   }

   @Override
   public boolean canPressNext() {
      // getItem returns the held instance here, the tab the pager shows, not a new fragment, so the
      // check runs against the visible tab's fields.
      Fragment fragment = ((FragmentPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
      if (fragment instanceof PaymentActivity.CanPressNext) {
         return ((PaymentActivity.CanPressNext) fragment).canPressNext();
      }

      // A current page that does not implement CanPressNext blocks the next step.
      return false;
   }

   @Override
   public String nextButtonText() {
      return "Продолжить";
   }
}
