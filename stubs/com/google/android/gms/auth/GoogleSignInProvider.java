/*
 * Stand-in for the Google sign-in service that answers Credential Manager on a phone (Google
 * Play services), which can't be had here. Credential Manager finds it the way it finds that
 * service where the system has no credential service of its own (Robolectric has none): through
 * a service entry with the CREDENTIAL_PROVIDER_KEY meta-data in the app's package, which the test
 * host adds with register(). It answers a Sign in with Google request
 * with a Google ID token credential for the account that a test sets, or a cancel, or no account.
 * The token is an unsigned JWT made from the request and the account.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GoogleSignInProvider implements CredentialProvider {

    /** The account signed in on the device; null when there is none. */
    public static volatile String email;
    public static volatile String name;
    /** The user closes the account chooser. */
    public static volatile boolean userCancels;

    public GoogleSignInProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String clientId = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            if (o instanceof GetSignInWithGoogleOption) clientId = ((GetSignInWithGoogleOption) o).getServerClientId();
        }
        if (userCancels) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException()));
        } else if (email == null || clientId == null) {
            executor.execute(() -> callback.onError(new NoCredentialException()));
        } else {
            GoogleIdTokenCredential cred = new GoogleIdTokenCredential(email, idToken(clientId),
                name, null, null, null, null);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(cred)));
        }
    }

    private static String idToken(String clientId) {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                .put("aud", clientId).put("sub", email).put("email", email).put("name", name)
                .put("iat", now).put("exp", now + 3600);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }

    /** Adds the service entry through which Credential Manager finds this provider. */
    public static void register(Context context) {
        org.robolectric.shadows.ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.name = GoogleSignInProvider.class.getName();
        service.packageName = context.getPackageName();
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", service.name);
        PackageInfo info = org.robolectric.Shadows.shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName());
        service.applicationInfo = info.applicationInfo;
        ServiceInfo[] old = info.services == null ? new ServiceInfo[0] : info.services;
        info.services = java.util.Arrays.copyOf(old, old.length + 1);
        info.services[old.length] = service;
    }
}
