// Stand-in for the Android support library's v7 AlertDialog: hands on to android.app.AlertDialog.
// Only the members this app calls. The listeners receive this wrapper as their DialogInterface, so a
// cast to this class inside a listener (BlockList) works.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

/**
 * Wraps a framework android.app.AlertDialog and its Builder; unlike the support library's v7
 * AlertDialog, which is itself a Dialog, this wrapper only implements DialogInterface, so it
 * cannot be used where a Dialog is needed.
 */
public class AlertDialog implements DialogInterface {

    private final android.app.AlertDialog mDialog;

    AlertDialog(android.app.AlertDialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    public ListView getListView() {
        return mDialog.getListView();
    }

    @Override
    public void cancel() {
        mDialog.cancel();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {

        private final android.app.AlertDialog.Builder mBuilder;
        /** The dialog made by the last create(); handed to the listeners. */
        private AlertDialog mCreated;

        public Builder(Context context) {
            mBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) {
            mBuilder.setTitle(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            mBuilder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(textId, wrap(listener));
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNegativeButton(textId, wrap(listener));
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            mBuilder.setNeutralButton(textId, wrap(listener));
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            mBuilder.setSingleChoiceItems(items, checkedItem, wrap(listener));
            return this;
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem,
                DialogInterface.OnClickListener listener) {
            mBuilder.setSingleChoiceItems(itemsId, checkedItem, wrap(listener));
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mBuilder.setItems(items, wrap(listener));
            return this;
        }

        public Builder setView(View view) {
            mBuilder.setView(view);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mBuilder.setCancelable(cancelable);
            return this;
        }

        public Builder setOnCancelListener(final DialogInterface.OnCancelListener listener) {
            if (listener == null) {
                mBuilder.setOnCancelListener(null);
            } else {
                mBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel(mCreated != null ? mCreated : dialog);
                    }
                });
            }
            return this;
        }

        /**
         * Each create() replaces mCreated, so after a second create() on one builder the listeners
         * of the first dialog also receive the newest wrapper, whereas the library always passes
         * the dialog whose button was clicked.
         */
        public AlertDialog create() {
            mCreated = new AlertDialog(mBuilder.create());
            return mCreated;
        }

        private DialogInterface.OnClickListener wrap(final DialogInterface.OnClickListener listener) {
            if (listener == null) {
                return null;
            }
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(mCreated != null ? mCreated : dialog, which);
                }
            };
        }
    }
}
