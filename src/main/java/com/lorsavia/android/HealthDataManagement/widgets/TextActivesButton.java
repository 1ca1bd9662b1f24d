/*
 * A Button that sets up its own click handling in the constructor: each click casts the view's
 * context to ReplicaNavigator and calls openReplica, so the hosting screen decides how the replica
 * opens.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A button that takes the reader from an article's text to its page replica; its context must be
 * a ReplicaNavigator.
 */
public class TextActivesButton extends Button {

	/**
	 * Implemented by screens that can open the replica of what they show.
	 */
	public interface ReplicaNavigator {
		void openReplica();
	}

	public TextActivesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A context that does not implement ReplicaNavigator throws ClassCastException on the
		// first click, not at inflation.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ReplicaNavigator) v.getContext()).openReplica();
			}
		});
	}
}
