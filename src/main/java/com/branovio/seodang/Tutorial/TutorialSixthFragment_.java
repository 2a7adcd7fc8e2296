/*
 * Adds view binding to TutorialSixthFragment. During onCreate the fragment registers itself with
 * its own OnViewChangedNotifier. After onViewCreated that notifier calls onViewChanged, which
 * finds imageView and the start button inside contentView_, wires the button to startKorn and then
 * runs afterView. onDestroyView drops the view references, and FragmentBuilder_ creates instances
 * with their arguments set.
 */
package com.branovio.seodang.Tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branovio.seodang.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TutorialSixthFragment_
    extends TutorialSixthFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is active only while init_ and super.onCreate run, so the registration in
        // init_ goes to it. The earlier notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Lookups search only this fragment's own content view, so a view with the same id on
        // another page is never returned. Before onCreateView or after onDestroyView the result is
        // null.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout supplied by the superclass takes precedence; the activity_tutorial_sixth layout
        // is inflated only when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_tutorial_sixth, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both references after the view is destroyed makes internalFindViewById return
        // null and stops the fragment from holding the old view hierarchy.
        contentView_ = null;
        imageView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification comes after super.onViewCreated, so contentView_ is already set when
        // onViewChanged searches it.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TutorialSixthFragment_ .FragmentBuilder_ builder() {
        return new TutorialSixthFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        imageView = ((ImageView) hasViews.internalFindViewById(R.id.imageview));
        View view_start = hasViews.internalFindViewById(R.id.start);
        // If the layout has no start view, no click listener is attached and afterView still runs.
        if (view_start!= null) {
            view_start.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TutorialSixthFragment_.this.startKorn();
                }

            });
        }
        // afterView runs only after every field above has been bound.
        afterView();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TutorialSixthFragment_ .FragmentBuilder_, TutorialSixthFragment>
    {


        @Override
        public TutorialSixthFragment build() {
            // build returns this subclass, so the binding above also runs for built fragments,
            // with any arguments set on the builder.
            TutorialSixthFragment_ fragment_ = new TutorialSixthFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
