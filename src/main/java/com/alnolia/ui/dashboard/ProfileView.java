/*
 * Fills a profile card from a profile entity: name, language flag, an import-source badge, the
 * external account's name, and the stored photo or a default image. setProfile looks up each child
 * view by id, so the card's layout must already contain them. Each call hides the badge and the
 * external-name text before deciding whether to show them, so a reused card does not keep those
 * two items from a previous profile. Tapping the front area forwards the entity to the listener,
 * which is read at tap time and may be set before or after setProfile.
 */
package com.alnolia.ui.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolia.R;
import com.alnolia.cache.CacheDB;
import com.alnolia.cache.Entity;
import com.alnolia.managers.PhotoManager;
import com.alnolia.model.DataItem;
import com.alnolia.model.descriptor.Languages;
import com.alnolia.model.descriptor.schema.SchemaRow;
import com.alnolia.model.profile.Profile;
import com.alnolia.ui.views.CircularImageView;
import com.alnolia.ui.views.ICVTextView;
import com.alnolia.utilities.Settings;
import com.alnolia.utilities.Utility;
import com.alnolia.utilities.social.EngineSocialNetwork;

/**
 * Custom view for Profile
 */
public class ProfileView extends RelativeLayout {

    /**
     * Access listener
     */
    public static interface ProfileViewListener {
        public void onOpen(Entity entityProfile);
    }

    /** Listener */
    private ProfileViewListener listener;

    /**
     * Create instance
     * 
     * @param context Context
     * @param attrs Attributes set
     * @param defStyle Style
     */
    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Create instance
     * 
     * @param context Context
     * @param attrs Attributes set
     */
    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Create instance
     * 
     * @param context Context
     */
    public ProfileView(Context context) {
        super(context);
    }

    /**
     * Set profile
     * 
     * @param settings Settings
     * @param cacheDB Cache database
     * @param entityProfile Profile entity
     */
    public void setProfile(Settings settings, CacheDB cacheDB, final Entity entityProfile) {
        Profile profile;
        ImageView imageView;
        CircularImageView imagePhotoProfile;
        ICVTextView textView;
        Bitmap photo;

        // The entity's value is cast to Profile, so entityProfile must wrap a Profile or a
        // ClassCastException is thrown.
        profile = (Profile) entityProfile.value;

        // Profile's photo
        photo = PhotoManager.getPhoto(settings, cacheDB, entityProfile, SchemaRow.Name.photo.name());

        // Profile's name
        textView = (ICVTextView) findViewById(R.id.text_name);
        textView.setPadding(0, 0, 0, 0);
        textView.setTextSize(ICVTextView.ICVTextSize.BIG);
        textView.setText(profile.getName());

        // Flag
        View imageFlag;
        imageFlag = findViewById(R.id.image_flag);
        Utility.setBackground(
                imageFlag,
                new BitmapDrawable(getResources(), Languages.getFlagIcon(getContext(), settings, profile.getLangCode())));

        // Import source
        imageView = (ImageView) findViewById(R.id.image_import_source);
        imageView.setVisibility(View.GONE);
        EngineSocialNetwork.SN importSource;
        importSource = profile.importedFrom();
        // Badge precedence: a social-network source wins and shows Facebook or LinkedIn; any other
        // network leaves the badge hidden. Europass is checked only when no network source is set
        // at all.
        if (importSource != null) {
            if (importSource == EngineSocialNetwork.SN.FACEBOOK) {
                imageView.setImageResource(R.drawable.source_facebook);
                imageView.setVisibility(View.VISIBLE);
            }

            else if (importSource == EngineSocialNetwork.SN.LINKEDIN) {
                imageView.setImageResource(R.drawable.source_linkedin);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        // Check for Europass
        else if (profile.isImportedFromEuropass()) {
            imageView.setImageResource(R.drawable.source_europass);
            imageView.setVisibility(View.VISIBLE);
        }

        // Check if account is external
        textView = (ICVTextView) findViewById(R.id.text_external_info);
        textView.setPadding(0, 0, 0, 0);
        // Cleared and hidden first, so a profile that is not external shows no leftover text.
        textView.setText(null);
        textView.setVisibility(View.GONE);
        if (profile.isExternal()) {
            // First and last external names are joined with a single space.
            textView.setText(profile.getString(DataItem.Key.externalFirstName.name()) + " "
                    + profile.getString(DataItem.Key.externalLastName.name()));

            textView.setVisibility(View.VISIBLE);
        }

        // Photo
        imagePhotoProfile = (CircularImageView) findViewById(R.id.image_photo);
        imagePhotoProfile.setBorderColor(getResources().getColor(R.color.photo_border));
        imagePhotoProfile.setBorderWidth(5);
        imagePhotoProfile.setCircular(true);

        // Set photo
        if (photo != null) {
            imagePhotoProfile.setImageBitmap(photo);
        } else {
            // Fallback when no stored photo was found.
            imagePhotoProfile.setImageResource(R.drawable.profile_default);
        }

        // Action
        findViewById(R.id.front).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // A null listener makes the tap do nothing.
                if (listener != null)
                    listener.onOpen(entityProfile);
            }
        });
    }

    /**
     * Set callback on profile open action
     * 
     * @param listener Listener
     */
    public void setListener(ProfileViewListener listener) {
        this.listener = listener;
    }
}
