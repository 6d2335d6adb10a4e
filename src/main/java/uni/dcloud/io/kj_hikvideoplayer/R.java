package uni.dcloud.io.kj_hikvideoplayer;

public final class R {
  private R() {
    // Prevent instantiation.
  }
}
