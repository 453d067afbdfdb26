// Stands in for the Facebook, Twitter and LinkedIn SDK sign-in: gives the profile of the user
// signed in to a network. The user is "1" unless the system property "signin.user" or setUser
// names another one. The profile picture is served by BackendStandIn.
package com.ralsalin.stub;

public final class SocialSignIn {

    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
    public static final String LINKEDIN = "linkedin";

    private static String user;

    private SocialSignIn() {
    }

    /** Signs in as another user from now on; null goes back to the property or "1". */
    public static void setUser(String newUser) {
        user = newUser;
    }

    public static Profile signIn(String network) {
        String u = user != null ? user : System.getProperty("signin.user", "1");
        return new Profile(network + "-" + u, network + "-token-" + u, "User", u,
                "user" + u + "@" + network + ".example",
                BackendStandIn.graphUrl() + network + "-" + u + "/picture");
    }

    public static final class Profile {
        private final String id;
        private final String token;
        private final String firstName;
        private final String lastName;
        private final String email;
        private final String pictureUrl;

        Profile(String id, String token, String firstName, String lastName, String email, String pictureUrl) {
            this.id = id;
            this.token = token;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.pictureUrl = pictureUrl;
        }

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getName() {
            return firstName + " " + lastName;
        }

        public String getEmail() {
            return email;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }
    }
}
