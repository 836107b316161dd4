package com.pririnia.yaponamama.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.fragments.AddressFragment;

/**
 * The signed-in user's cabinet: the order history and the addresses, as two tabs. The
 * "authToken" extra goes on to the history.
 */
public class CabinetActivity extends AppCompatActivity {
    CabinetHistoryFragment cabinetHistoryFragment = new CabinetHistoryFragment();
    AddressFragment addressFragment = new AddressFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cabinet);

        Bundle arguments = new Bundle();
        arguments.putString("authToken", getIntent().getStringExtra("authToken"));
        cabinetHistoryFragment.setArguments(arguments);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? cabinetHistoryFragment : addressFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "История заказов" : "Мои адреса";
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // After a rotation the pager shows the tabs it restored, not the ones made above
        if (fragment instanceof CabinetHistoryFragment) {
            cabinetHistoryFragment = (CabinetHistoryFragment) fragment;
        } else if (fragment instanceof AddressFragment) {
            addressFragment = (AddressFragment) fragment;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the address editor: show the addresses as they are now
        addressFragment.resetAddresses();
    }
}
