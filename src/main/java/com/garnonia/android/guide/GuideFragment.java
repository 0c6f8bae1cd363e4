/*
 * Shows one page of the first-run guide. Its image comes from the shared guide provider by page
 * index, and only the last page shows an enter button. Pressing that button records the version
 * through GuideHelper, opens the main screen and closes the guide activity.
 */
package com.garnonia.android.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.garnonia.android.GuideActivity;
import com.garnonia.android.MainActivity;
import com.garnonia.android.util.GuideHelper;
import com.garnonia.android.saas.R;

public class GuideFragment extends Fragment implements View.OnClickListener{
    private GuideActivity.GuideProvider guideProvider;
    private View rootView;
    private int pageIndex ;
    private ImageView guideImage;
    private Button enterButton;

    /**
     * The page index travels in the arguments bundle, so it is still there when the system
     * recreates the fragment.
     */
    public static GuideFragment newInstance(int page) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the enter button gets this listener, and only on the last page.
        if(id == R.id.btn_enter){
            GuideHelper.recordVersion();
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = getArguments().getInt("page");
        guideProvider = GuideActivity.GuideProvider.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guide_item,null);
        guideImage = (ImageView)rootView.findViewById(R.id.img_guide);
        enterButton = (Button)rootView.findViewById(R.id.btn_enter);
        // For a provider with 4 pages, only pageIndex 3 gets the button.
        if(pageIndex == guideProvider.getPageCount()-1){
            enterButton.setOnClickListener(this);
            enterButton.setVisibility(View.VISIBLE);
        }else{
            enterButton.setVisibility(View.GONE);
        }
        guideImage.setImageResource(GuideActivity.GuideProvider.getInstance().getImageResource(pageIndex));
        return rootView;
    }
}
