// Stands in for the Thincloud SDK's user model (co.yonomi.thincloud.tcsdk), with a typed custom object.
package co.yonomi.thincloud.tcsdk.thincloud.models;

public class User {
    private String userId, email, name;
    private Custom custom = new Custom();

    public String userId() { return userId; }
    public User userId(String v) { userId = v; return this; }
    public String email() { return email; }
    public User email(String v) { email = v; return this; }
    public String name() { return name; }
    public User name(String v) { name = v; return this; }
    public Custom custom() { return custom; }
    public User custom(Custom v) { custom = v; return this; }

    public static class Custom {
        private Integer networkJsonVersion;
        private String networkJsonName;

        public Integer networkJsonVersion() { return networkJsonVersion; }
        public Custom networkJsonVersion(Integer v) { networkJsonVersion = v; return this; }
        public String networkJsonName() { return networkJsonName; }
        public Custom networkJsonName(String v) { networkJsonName = v; return this; }
    }
}
