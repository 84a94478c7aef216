// Stand-in (stubs/): Facebook's sign-in dialog and photo post; see the class comment.
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for Facebook's sign-in dialog and its photo post (Graph API "me/photos": message and
 * picture), for which no Java SDK is served here. authorize() shows a sign-in dialog on the
 * activity; "Sign in" issues an access token to the listener, "Cancel" reports onCancel.
 * postPhoto() takes a message and picture for an issued token (IOException otherwise, like an
 * expired session). Posts are kept in posts() and written to TwitterStandIn.dir() as
 * facebook_N.txt (message, UTF-8) and facebook_N.jpg (picture).
 */
public final class FacebookStandIn {

    public interface AuthListener {
        void onComplete(String accessToken);
        void onCancel();
    }

    /** One photo post received: message and picture bytes. */
    public static final class Post {
        public final String message;
        public final byte[] picture;

        Post(String message, byte[] picture) {
            this.message = message;
            this.picture = picture;
        }
    }

    private static final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private FacebookStandIn() {
    }

    public static void authorize(Activity activity, final AuthListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setMessage("Sign in to Facebook and allow this app to post photos?")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        byte[] b = new byte[18];
                        new SecureRandom().nextBytes(b);
                        // Tokens issued here never expire and stay valid until logout().
                        // Facebook's user access tokens do expire.
                        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                        Set<String> tokens = tokens();
                        tokens.add(token);
                        saveTokens(tokens);
                        listener.onComplete(token);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public static void logout(String accessToken) {
        Set<String> tokens = tokens();
        tokens.remove(accessToken);
        saveTokens(tokens);
    }

    /** Issued tokens live in TwitterStandIn.dir()/facebook_tokens.txt, so they outlast the JVM. */
    private static synchronized Set<String> tokens() {
        File f = new File(TwitterStandIn.dir(), "facebook_tokens.txt");
        try {
            return f.exists() ? new HashSet<String>(Files.readAllLines(f.toPath())) : new HashSet<String>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void saveTokens(Set<String> tokens) {
        TwitterStandIn.dir().mkdirs();
        try {
            Files.write(new File(TwitterStandIn.dir(), "facebook_tokens.txt").toPath(), tokens);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts the picture with its message; returns the new post's id. */
    public static String postPhoto(String accessToken, String message, byte[] picture) throws IOException {
        if (accessToken == null || !tokens().contains(accessToken))
            throw new IOException("OAuthException: Error validating access token");
        if (picture == null || picture.length == 0)
            throw new IOException("(#324) Requires upload file");
        posts.add(new Post(message, picture));
        File dir = TwitterStandIn.dir();
        dir.mkdirs();
        String name = "facebook_" + System.currentTimeMillis() + "_" + posts.size();
        Files.write(new File(dir, name + ".txt").toPath(), String.valueOf(message).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, name + ".jpg").toPath(), picture);
        // The returned id is the count of posts made in this JVM. The Graph API returns an id that
        // Facebook assigns to the new photo.
        return String.valueOf(posts.size());
    }

    public static List<Post> posts() {
        return posts;
    }
}
