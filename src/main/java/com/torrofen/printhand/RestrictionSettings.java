/*
 * Holds the managed-configuration flags and strings that PrintCapabilities consults for sources,
 * printer types, scanning and remote credentials. Every flag starts true and every string null, so
 * with no restrictions everything is allowed. When the manifest declares app restrictions, the
 * constructor creates a RestrictionsReceiver and runs it once right away to load the current
 * values. It then registers the receiver for the restrictions-changed broadcast, so later changes
 * overwrite the fields through the setters. Without that declaration the defaults stay for the
 * life of the object.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

import app.analytics.AnalyticsLogger;

public final class RestrictionSettings {
    /**
     * Null until a restriction supplies a value; PrintCapabilities substitutes its own defaults
     * for null or empty remote credentials.
     */
    private String activationCode;
    private String remotePassword;
    private String remoteUsername;
    /**
     * The true defaults match the fallback RestrictionsReceiver uses for missing keys, so having
     * no configuration and receiving an empty restrictions bundle give the same state.
     */
    private boolean scan = true;
    private boolean sourceBox = true;
    private boolean sourceCalendar = true;
    private boolean sourceCallLog = true;
    private boolean sourceFacebook = true;
    private boolean sourceFiles = true;
    private boolean sourceImages = true;
    private boolean sourceWeb = true;
    private boolean sourceDrive = true;
    private boolean sourceMessages = true;
    private boolean sourceGmail = true;
    private boolean sourceMail = true;
    private boolean sourceContacts = true;
    private boolean sourceDropbox = true;
    private boolean sourceOnedrive = true;
    private boolean sourceClipboard = true;
    private boolean printersNetwork = true;
    private boolean printersWifiDirect = true;
    private boolean printersBluetooth = true;
    private boolean printersUsb = true;
    private boolean printersWindowsShared = true;
    private boolean printersRemote = true;
    private boolean printersPrintToFile = true;

    /**
     * Package-private and called from the PrintCapabilities constructor, which must already have
     * set its application field for getApplication to return it.
     */
    RestrictionSettings(PrintCapabilities capabilities) {
        if (hasAppRestrictions(PrintCapabilities.getApplication(capabilities))) {
            RestrictionsReceiver restrictionsReceiver = new RestrictionsReceiver(this);
            // Direct call with a null intent, which onReceive does not read; it fills the fields
            // before any getter is used.
            restrictionsReceiver.onReceive(PrintCapabilities.getApplication(capabilities), null);
            // Each later restrictions-changed broadcast rewrites every field from the new bundle.
            PrintCapabilities.getApplication(capabilities).registerReceiver(restrictionsReceiver, new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
        }
    }

    /**
     * Getters return the current value, which can differ between calls once a restrictions
     * broadcast has arrived.
     */
    public final boolean isSourceBox() {
        return this.sourceBox;
    }

    public final boolean isSourceCalendar() {
        return this.sourceCalendar;
    }

    public final boolean isSourceCallLog() {
        return this.sourceCallLog;
    }

    public final boolean isSourceClipboard() {
        return this.sourceClipboard;
    }

    public final boolean isSourceContacts() {
        return this.sourceContacts;
    }

    public final boolean isSourceDropbox() {
        return this.sourceDropbox;
    }

    public final boolean isSourceFacebook() {
        return this.sourceFacebook;
    }

    public final boolean isSourceGmail() {
        return this.sourceGmail;
    }

    public final boolean isSourceMail() {
        return this.sourceMail;
    }

    public final boolean isSourceMessages() {
        return this.sourceMessages;
    }

    public final boolean isSourceOnedrive() {
        return this.sourceOnedrive;
    }

    public final boolean isSourceWeb() {
        return this.sourceWeb;
    }

    public final boolean isSourceFiles() {
        return this.sourceFiles;
    }

    public final boolean isSourceDrive() {
        return this.sourceDrive;
    }

    public final boolean isSourceImages() {
        return this.sourceImages;
    }

    public final boolean isPrintersBluetooth() {
        return this.printersBluetooth;
    }

    public final boolean isPrintersNetwork() {
        return this.printersNetwork;
    }

    public final boolean isPrintersRemote() {
        return this.printersRemote;
    }

    public final boolean isPrintersPrintToFile() {
        return this.printersPrintToFile;
    }

    public final boolean isPrintersUsb() {
        return this.printersUsb;
    }

    public final boolean isPrintersWifiDirect() {
        return this.printersWifiDirect;
    }

    public final boolean isPrintersWindowsShared() {
        return this.printersWindowsShared;
    }

    public final boolean isScan() {
        return this.scan;
    }

    /**
     * Called by RestrictionsReceiver, one setter per restriction key, each time it runs.
     */
    public final void setPrintersUsb(boolean z) {
        this.printersUsb = z;
    }

    public final void setPrintersWifiDirect(boolean z) {
        this.printersWifiDirect = z;
    }

    public final void setPrintersWindowsShared(boolean z) {
        this.printersWindowsShared = z;
    }

    public final void setSourceCallLog(boolean z) {
        this.sourceCallLog = z;
    }

    public final void setSourceFacebook(boolean z) {
        this.sourceFacebook = z;
    }

    public final void setSourceBox(boolean z) {
        this.sourceBox = z;
    }

    public final void setSourceCalendar(boolean z) {
        this.sourceCalendar = z;
    }

    public final void setSourceClipboard(boolean z) {
        this.sourceClipboard = z;
    }

    public final void setSourceContacts(boolean z) {
        this.sourceContacts = z;
    }

    public final void setSourceDropbox(boolean z) {
        this.sourceDropbox = z;
    }

    public final void setSourceGmail(boolean z) {
        this.sourceGmail = z;
    }

    public final void setSourceMail(boolean z) {
        this.sourceMail = z;
    }

    public final void setSourceMessages(boolean z) {
        this.sourceMessages = z;
    }

    public final void setSourceOnedrive(boolean z) {
        this.sourceOnedrive = z;
    }

    public final void setSourceWeb(boolean z) {
        this.sourceWeb = z;
    }

    public final void setSourceFiles(boolean z) {
        this.sourceFiles = z;
    }

    public final void setSourceDrive(boolean z) {
        this.sourceDrive = z;
    }

    public final void setSourceImages(boolean z) {
        this.sourceImages = z;
    }

    public final void setPrintersBluetooth(boolean z) {
        this.printersBluetooth = z;
    }

    public final void setPrintersNetwork(boolean z) {
        this.printersNetwork = z;
    }

    public final void setPrintersRemote(boolean z) {
        this.printersRemote = z;
    }

    public final void setPrintersPrintToFile(boolean z) {
        this.printersPrintToFile = z;
    }

    /**
     * Null when no restriction set activation_code; PrintCapabilities returns it as is.
     */
    public final String getActivationCode() {
        return this.activationCode;
    }

    public final String getRemotePassword() {
        return this.remotePassword;
    }

    public final String getRemoteUsername() {
        return this.remoteUsername;
    }

    public final void setScan(boolean z) {
        this.scan = z;
    }

    public final void setActivationCode(String str) {
        this.activationCode = str;
    }

    public final void setRemotePassword(String str) {
        this.remotePassword = str;
    }

    public final void setRemoteUsername(String str) {
        this.remoteUsername = str;
    }

    /**
     * Decides whether to listen for restrictions at all: only a manifest that declares the
     * APP_RESTRICTIONS meta-data key gets the receiver.
     */
    public final boolean hasAppRestrictions(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // A manifest with no meta-data at all gives a null metaData: no restrictions.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            // The presence of the key is enough; its value is not read here.
            return metaData != null && metaData.containsKey("android.content.APP_RESTRICTIONS");
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is logged and treated as no restrictions, so the defaults stay in
            // force.
            AnalyticsLogger.recordException(e);
            return false;
        }
    }
}
