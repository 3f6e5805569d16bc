/*
 * Names the kinds of dialog, one constant per kind.
 */
package com.cylelix.earlybirdalarm.ui.dialog;

public enum Dialogs {
    WEEKLY_PICKER, IRREGULARY_PICKER, SNOOZE_PICKER, DELETE_CONFIRM, TONE_PICKER, INPUT_NEW_SENTENCE
}
