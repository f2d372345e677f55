/*
 * Chooses one of two sources on each open by the request path, then forwards reads, the URI and
 * the headers to that choice until close clears it. One instance serves one open at a time.
 */
package player;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The source HLS loads through: playlists (paths ending in .m3u8) come from the network, since
 * cache keys drop the query and a playlist's tokens and updates must not come back stale;
 * everything else (segments, keys) is read through the cache.
 */
public final class CachedDataSource implements DataSource {
  private final DataSource cacheSource;
  private final DataSource upstreamSource;
  /**
   * The source chosen by the last open; it is null before any open and after close, when getUri
   * gives null and the headers are empty.
   */
  private DataSource current;

  public CachedDataSource(DataSource cacheSource, DataSource upstreamSource) {
    this.cacheSource = cacheSource;
    this.upstreamSource = upstreamSource;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    // Both sources get the listener, because either one may serve a given open.
    cacheSource.addTransferListener(transferListener);
    upstreamSource.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    // getPath leaves out the query, so a.m3u8?token=x still matches; the match is case-sensitive,
    // and a null path goes to the cache.
    String path = dataSpec.uri.getPath();
    current = path != null && path.endsWith(".m3u8") ? upstreamSource : cacheSource;
    return current.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return current.read(buffer, offset, length);
  }

  @Override
  public Uri getUri() {
    return current == null ? null : current.getUri();
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return current == null ? Collections.emptyMap() : current.getResponseHeaders();
  }

  @Override
  public void close() throws IOException {
    if (current != null) {
      try {
        // finally clears current even when close throws, so getUri and getResponseHeaders stop
        // reporting the closed source.
        current.close();
      } finally {
        current = null;
      }
    }
  }
}
