// Stand-in for the Tenor GIF picker's SearchPresenter.
package gif.tenor.picker.presenter;

public interface SearchPresenter {
    void search(String query, int limit, String pos, boolean fetchMore);
}
