/*
 * Shows the connect landing page: it hides the view for half a second, makes sure a communicator
 * serial exists, sets the title text and builds a card pager with unlabeled tabs. The nested
 * adapter picks cards from two facts: whether domain settings apply (Android 12 or later with no
 * valid auth token), fixed when the adapter is built, and whether AppData reports a new user, read
 * on each call. A domain card, when present, takes position 0 and shifts the four new-user cards
 * to positions 1 to 4, while returning users see one card with stored data.
 */
package com.dormerex.flexassist.connect;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dormerex.flexassist.R;
import com.dormerex.flexassist.common.FlexAssistUtilities;
import com.dormerex.flexassist.common.FlexFragment;
import com.dormerex.flexassist.common.data.AppData;
import com.dormerex.flexassist.common.helpers.SupportLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConnectFragment extends FlexFragment {
    private ConnectInfoPagerAdapter connectInfoPagerAdapter;
    private ViewPager2 connectInfoViewPager;
    private TabLayout connectInfoTabLayout;
    private TextView textViewTitle;
    private TextView textViewDetails;
    /**
     * Created in onCreateView and handed to the pager adapter, so both read the same instance.
     */
    AppData appData;
    View rootView;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public ConnectFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This must run first, because every later step uses rootView or the text views it finds.
        findViews(inflater, container);

        showConnectLoadingOverlay();

        appData = new AppData(getContext());

        // Generate random communicator serial if not already set
        if (appData.getCommunicatorSerial().equals("")) {
            String randomCommunicatorSerial = FlexAssistUtilities.genRandomSerial();
            appData.setCommunicatorSerial(randomCommunicatorSerial);
        }

        setupTitleDetails();

        setupConnectInfoViewPager();

        setVisibleBottomNav(View.GONE);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // We don't save any data right now
    }

    public void findViews(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        rootView = inflater.inflate(R.layout.fragment_connect, container, false);

        textViewTitle = rootView.findViewById(R.id.text_title);
        textViewDetails = rootView.findViewById(R.id.text_details);
        connectInfoViewPager = rootView.findViewById(R.id.connect_info_view_pager);
        connectInfoTabLayout = rootView.findViewById(R.id.connect_info_tab_layout);
    }

    public void showConnectLoadingOverlay() {
        // Hide the root view, then show it again after a short delay
        Handler handler = new Handler();
        Runnable showRootView = new Runnable() {
            @Override
            public void run() {
                rootView.setVisibility(View.VISIBLE);
            }
        };

        // INVISIBLE rather than GONE keeps the layout's space, so the page does not shift when it
        // is shown 500 ms later.
        rootView.setVisibility(View.INVISIBLE);
        handler.postDelayed(showRootView, 500);
    }

    public void setupTitleDetails() {
        textViewTitle.setText(R.string.connect_title);
        textViewDetails.setText(R.string.connect_details);
    }

    public void setupConnectInfoViewPager() {
        // The cards are children of this page, so they go with it.
        connectInfoPagerAdapter = new ConnectInfoPagerAdapter(appData, this);

        // Turning clipping off lets pages draw into the pager's padding.
        connectInfoViewPager.setClipToPadding(false);
        connectInfoViewPager.setAdapter(connectInfoPagerAdapter);
        connectInfoPagerAdapter.notifyDataSetChanged();

        // The mediator creates one tab per adapter item and keeps it in step with swipes; every
        // tab text is blank.
        new TabLayoutMediator(connectInfoTabLayout, connectInfoViewPager, (tab, position) -> {
            tab.setText("");
        }).attach();
    }

    /**
     * Supplies one to five cards, depending on whether the domain card and the new-user cards
     * apply.
     */
    public class ConnectInfoPagerAdapter extends FragmentStateAdapter {
        private AppData appData;
        private boolean showDomainSettings;

        public ConnectInfoPagerAdapter(AppData appData, Fragment fragment) {
            super(fragment);

            this.appData = appData;
            // Computed once, so a token that becomes valid later does not remove the domain card
            // until a new adapter is built.
            showDomainSettings = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !appData.hasValidAuthToken());
        }

        private Fragment getUserFragment() {
            ConnectInfoFragment frag = new ConnectInfoFragment();

            Bundle args = new Bundle();
            String title, details;

            // Example: an account name of "North" gives the title "Account: North"; an empty name
            // keeps "Existing Data:".
            title = "Existing Data:";
            if (!appData.getAccountName().equals("")) {
                title = "Account: " + appData.getAccountName();
            }

            details = "Communicator Serial:\n" + appData.getCommunicatorSerial() + "\n\n";
            details += "Last Connected Controller:\n" + appData.getControllerSerial() + "\n\n";

            args.putString("title", title);
            args.putString("details", details);
            args.putInt("icon", R.drawable.icon_config_1);

            frag.setArguments(args);

            return frag;
        }

        // This returns a fragment for various explanations for the new user at the connect landing page
        private Fragment getNewUserFragment(int pos) {
            ConnectInfoFragment frag = new ConnectInfoFragment();

            Bundle args = new Bundle();
            String title = "", details = "";
            int posInfo0;
            int posInfo1;
            int posInfo2;
            int posInfo3;

            // With the domain card present, info card i sits at position i+1. For example,
            // position 2 shows info 1 when the card is present and info 2 otherwise; a position
            // that matches none leaves title and details empty.
            if (showDomainSettings) {
                posInfo0 = 1;
                posInfo1 = 2;
                posInfo2 = 3;
                posInfo3 = 4;
            } else {
                posInfo0 = 0;
                posInfo1 = 1;
                posInfo2 = 2;
                posInfo3 = 3;
            }

            if (pos == posInfo0) {
                title = getString(R.string.info_title_0);
                details = getString(R.string.info_details_0);
            } else if (pos == posInfo1) {
                title = getString(R.string.info_title_1);
                details = getString(R.string.info_details_1);
            } else if (pos == posInfo2) {
                title = getString(R.string.info_title_2);
                details = getString(R.string.info_details_2);
            } else if (pos == posInfo3) {
                title = getString(R.string.info_title_3);
                details = getString(R.string.info_details_3);
            }

            args.putString("title", title);
            args.putString("details", details);

            frag.setArguments(args);

            return frag;
        }

        private Fragment getDomainSettingsFragment() {
            DomainSettingsFragment frag = new DomainSettingsFragment();

            Bundle args = new Bundle();
            String details;

            // The verification text is chosen when showDomainSettings is set; the flag is also
            // passed in the arguments so the card checks it again itself.
            details = getString(R.string.valid_domain_text);
            if (showDomainSettings) {
                details = getString(R.string.domain_verification_text);
            }

            args.putString("details", details);
            args.putBoolean("showDomainSettings", showDomainSettings);

            frag.setArguments(args);

            return frag;
        }

        @Override
        public Fragment createFragment(int position) {
            // The checks run in order: the domain card wins position 0, then new users get their
            // info card for the position, and anyone else gets the user card at every position.
            if (position == 0 && showDomainSettings) {
                return getDomainSettingsFragment();
            } else if (appData.isNewUser()) {
                return getNewUserFragment(position);
            } else {
                return getUserFragment();
            }
        }

        @Override
        public int getItemCount() {
            // Example: a new user on Android 12 or later without a valid token gets 1 + 4 = 5
            // items, and a returning user on an older version gets 0 + 1 = 1.
            int size = showDomainSettings ? 1 : 0;

            if (appData.isNewUser()) {
                return size + 4;
            }

            return size + 1; // Existing data frag
        }
    }

    public static class ConnectInfoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_connect_info, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // Without arguments the text views keep whatever the layout defines.
            Bundle bundle = getArguments();
            TextView infoTitle = view.findViewById(R.id.connect_info_title);
            TextView infoDetails = view.findViewById(R.id.connect_info_details);

            String title;
            String details;

            if (bundle != null) {
                title = bundle.getString("title");
                details = bundle.getString("details");

                infoTitle.setText(title);
                infoDetails.setText(details);
            }
        }
    }

    public static class DomainSettingsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
            return inflater.inflate(R.layout.fragment_domain_settings, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            Bundle args = getArguments();

            if (args != null) {
                boolean showDomainSettings = args.getBoolean("showDomainSettings");

                // DomainVerificationManager exists only from Android 12 (API 31), so the version
                // is checked again before it is touched.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && showDomainSettings) {
                    TextView domainSettingsDetails = view.findViewById(R.id.domain_settings_details);
                    domainSettingsDetails.setText(args.getString("details"));
                    Button domainSettingsBtn = view.findViewById(R.id.domain_settings_btn);

                    List<String> unapprovedDomains = new ArrayList<>();
                    DomainVerificationManager dvm = getActivity().getSystemService(DomainVerificationManager.class);
                    DomainVerificationUserState dvus;

                    try {
                        // A NameNotFoundException here is caught below and only logged, and the
                        // card keeps the verification text without a button listener.
                        dvus = dvm.getDomainVerificationUserState(getActivity().getPackageName());

                        if (dvus != null) {
                            // Each host the app declares maps to a user state; a state other than
                            // selected or verified marks the host as unapproved.
                            Map<String, Integer> domainStates = dvus.getHostToStateMap();

                            for (String domain : domainStates.keySet()) {
                                Integer domainState = domainStates.get(domain);
                                if (domainState == null) {
                                    continue;
                                }
                                // An approved host switches the card to the valid-domain text and
                                // hides the button, until the block below finds an unapproved
                                // host.
                                if (domainState != DomainVerificationUserState.DOMAIN_STATE_SELECTED &&
                                        domainState != DomainVerificationUserState.DOMAIN_STATE_VERIFIED) {
                                    unapprovedDomains.add(domain);
                                } else {
                                    view.setVisibility(View.VISIBLE);
                                    domainSettingsBtn.setVisibility(View.GONE);
                                    domainSettingsDetails.setText(getString(R.string.valid_domain_text));
                                }
                            }

                            // One unapproved host is enough to show the button and the
                            // verification text again, even if other hosts were approved in the
                            // loop above.
                            if (unapprovedDomains.size() > 0) {
                                view.setVisibility(View.VISIBLE);
                                domainSettingsBtn.setVisibility(View.VISIBLE);
                                domainSettingsDetails.setText(args.getString("details"));

                                domainSettingsBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent;
                                        // Devices whose manufacturer is reported as Google open
                                        // the app's open-by-default settings, and all others open
                                        // the general app details page.
                                        if (Build.MANUFACTURER.equalsIgnoreCase("google")) {
                                            intent = new Intent(
                                                    Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                                                    Uri.parse("package:" + getActivity().getPackageName())
                                            );
                                        } else {
                                            intent = new Intent(
                                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.parse("package:" + getActivity().getPackageName())
                                            );
                                        }

                                        // Both intents target this app's package through a
                                        // package: URI.
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    } catch (PackageManager.NameNotFoundException exception) {
                        SupportLog.log("Error setting domain verification: " + exception.getMessage());
                    }
                }
            }
        }
    }
}
