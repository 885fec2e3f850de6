/*
 * Hosts the multi image selector fragment, collects the paths it reports into resultList and
 * returns them to the caller through setResult. onCreate translates the BrowseOptions into the
 * fragment's argument bundle and wires the back and submit buttons. The fragment callbacks then
 * add or remove paths, refresh the submit button's text and enabled state, and may close the
 * screen early. The result is RESULT_OK with the path list under EXTRA_RESULT, or RESULT_CANCELED
 * from either back control. _options is read throughout, so the launching intent is expected to
 * carry it under EXTRA_OPTIONS.
 */
package com.elsarix.extension.camerarollextended.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elsarix.extension.camerarollextended.R;
import com.elsarix.extension.camerarollextended.controller.BrowseOptions;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorFragment;

public class SelectorActivity
        extends FragmentActivity
        implements MultiImageSelectorFragment.Callback
{
    public static final String TAG = SelectorActivity.class.getSimpleName();

    /**
     * Key that MultiImagePickerActivity reads to get the selected path list.
     */
    public static final String EXTRA_RESULT = "select_result";
    /**
     * Same key, "options", that MultiImagePickerActivity uses when forwarding its options.
     */
    public static final String EXTRA_OPTIONS = "options";

    private BrowseOptions _options;
    private Button mSubmitButton;
    /**
     * Paths in the order the fragment reported them; onImageSelected keeps duplicates out.
     */
    private ArrayList<String> resultList = new ArrayList<>();


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        intent.setExtrasClassLoader( BrowseOptions.class.getClassLoader() );
        _options = intent.getParcelableExtra( EXTRA_OPTIONS );

        Bundle bundle = new Bundle();
        bundle.putBoolean( "show_camera", false );

        // The same maximumCount also picks the mode below: 5 gives mode 1, while 1 or 0 gives mode
        // 0.
        bundle.putInt( "max_select_count", _options.maximumCount );
        // 1 = multiple selection, 0 = single selection
        bundle.putInt( "select_count_mode", _options.maximumCount > 1 ? 1 : 0 );

        // asset type: 1 = videos, 0 = images, 2 = all
        if ("video".equals( _options.type ))
        {
            bundle.putInt( "asset_type", 1 );
        }
        else if ("image".equals( _options.type ))
        {
            bundle.putInt( "asset_type", 0 );
        }
        else
        {
            // Any type other than exactly "video" or "image", including null, falls through to 2,
            // because equals is called on the literal.
            bundle.putInt( "asset_type", 2 );
        }

        // The layout must be in place before the fragment is added to R.id.image_grid and before
        // the buttons are looked up.
        setContentView( R.layout.activity_default );

        // 加载列表页面
        getSupportFragmentManager().beginTransaction()
                .add( R.id.image_grid, Fragment.instantiate( SelectorActivity.this, MultiImageSelectorFragment.class.getName(), bundle ) )
                .commit();


        // 返回按钮

        findViewById( R.id.btn_back ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Both back controls return the same cancel result, which MultiImagePickerActivity
                // turns into a CANCEL event.
                setResult( RESULT_CANCELED );
                finish();
            }
        } );

        findViewById( R.id.btn_back_txt ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                setResult( RESULT_CANCELED );
                finish();
            }
        } );

        // 完成按钮

        mSubmitButton = findViewById( R.id.commit );
        // resultList is empty at this point, so the button starts with the count token removed and
        // disabled.
        updateSubmitButton();

        mSubmitButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // Taps do nothing while the list is empty; updateSubmitButton also keeps the
                // button disabled then and below minimumCount.
                if (resultList != null && resultList.size() > 0)
                {
                    // 返回已选择的图片数据
                    Intent data = new Intent();
                    data.putStringArrayListExtra( EXTRA_RESULT, resultList );
                    setResult( RESULT_OK, data );
                    finish();
                }
            }
        } );
    }


    @Override
    public void onSingleImageSelected( String path )
    {
        // The path is appended to whatever resultList already holds, and the list is returned at
        // once without a submit tap.
        Intent data = new Intent();
        resultList.add( path );
        data.putStringArrayListExtra( EXTRA_RESULT, resultList );
        setResult( RESULT_OK, data );
        finish();
    }


    @Override
    public void onImageSelected( String path )
    {
        // The fragment may report the same path again; the contains check keeps each path in the
        // list only once.
        if (!resultList.contains( path ))
        {
            resultList.add( path );
        }
        updateSubmitButton();

        // With autoCloseOnCountReached set, reaching maximumCount returns at once, e.g. a
        // maximumCount of 3 closes on the third distinct path.
        if ((_options.autoCloseOnCountReached) && (resultList.size() >= _options.maximumCount))
        {
            // 返回已选择的图片数据
            Intent data = new Intent();
            data.putStringArrayListExtra( EXTRA_RESULT, resultList );
            setResult( RESULT_OK, data );
            finish();
        }
    }


    @Override
    public void onImageUnselected( String path )
    {
        // remove(Object) drops the first equal string; the contains check skips the call for paths
        // not in the list.
        if (resultList.contains( path ))
        {
            resultList.remove( path );
        }
        updateSubmitButton();
    }


    @Override
    public void onCameraShot( File imageFile )
    {
    }

    /**
     * The label is built from two templates: with submitLabel "Done %count", countLabel
     * "(%selected/%total)" and 2 of a maximum of 5 selected, it reads "Done (2/5)". The button is
     * enabled only once the count reaches minimumCount. With nothing selected, the %count token is
     * simply removed, giving "Done ", and the button is disabled.
     */
    private void updateSubmitButton()
    {
        if (resultList != null && resultList.size() > 0)
        {
            mSubmitButton.setText( _options.submitLabel.replace( "%count", _options.countLabel.replace( "%selected", Integer.toString( resultList.size() ) ).replace( "%total", Integer.toString( _options.maximumCount ) ) ) );
            mSubmitButton.setEnabled( resultList.size() >= _options.minimumCount );
        }
        else
        {
            mSubmitButton.setText( _options.submitLabel.replace( "%count", "" ) );
            mSubmitButton.setEnabled( false );
        }
    }
}
