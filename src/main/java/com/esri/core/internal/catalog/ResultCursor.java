package com.esri.core.internal.catalog;

import com.esri.core.internal.http.auth.JsonRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Cursor over paged search results.
 * @param <T> the type of the result elements
 */

public class ResultCursor<T extends PageableResultType> implements Enumeration<T> {

    /**
     * count is the server total. position is the index of the next element in elements, which
     * accumulates every fetched page in order.
     */
    int count =0;
    int start = 0;
    int num = 0;
    int nextStart = 0;
    int position = 0;
    String url = "";
    Map<String, String> params = null;
    Class<T> type = null; 
    Filter filter = null;
    List<T> elements = new ArrayList<T> ();
    Catalog catalog;

    protected ResultCursor (Catalog catalog, String url, Map<String, String> params, JsonParser parser, Class<T> cls, Filter filter) {
        this.type = cls;
        this.filter = filter;
        this.url = url;
        this.params = params;
        this.catalog = catalog;
        // The first page is parsed immediately; later pages are appended by fetchNextPage.
        init(parser);
    }

    /**
     * Runs for the first page and for every later page. It appends to elements and overwrites
     * count, start, num and nextStart. Errors are printed, and elements parsed before the error
     * are kept.
     */
    protected void init (JsonParser response) {
        try {
            response.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
            String field = null;
            while (response.nextToken() != JsonToken.END_OBJECT) {
                field = response.getCurrentName();
                response.nextToken();

                if (field.equals("total"))
                    count = response.getIntValue();

                else if (field.equals("start")) 
                    start = response.getIntValue ();

                else if (field.equals ("num")) 
                    num = response.getIntValue ();

                else if (field.equals("nextStart")) 
                    nextStart = response.getIntValue();

                else if (field.equals ("results") || field.equals("relatedItems")) {
                    if (response.getCurrentToken() != JsonToken.START_ARRAY) {
                        // Thrown inside the try, so it is only printed and the cursor keeps what
                        // it has.
                        throw new RuntimeException ("Invalid Json response..");
                    }
                    while (response.nextToken() != JsonToken.END_ARRAY) {
                        // T needs a no-argument constructor reachable from this package. Elements
                        // whose fromJson returns false are dropped, so a page can add fewer than
                        // num elements.
                        T ele = type.newInstance ();
                        if (ele.fromJson (response, this.filter, this.catalog))
                            elements.add (ele);
                    }
                } 
            }
            // Unpaged response: sort all elements locally and mark that there is no next page.
            if (start==0 && this.num==0 && this.nextStart == 0) {
                start = 0;
                count = elements.size();
                // PriorityQueue rejects an initial capacity below 1, which an empty result would
                // otherwise give.
                PriorityQueue<T> que = new PriorityQueue<T>(Math.max(1, count), new Comparator<T>() {

                    @Override
                    public int compare(T e1, T e2) {
                        return e1.compare(e2);
                    }
                });
                for (T ele: elements) {
                    que.add(ele);
                }
                // Fills slots from the last one backwards with the smallest remaining element, so
                // the list ends in descending compare order. For example, uploads 1, 3, 2 become
                // 3, 2, 1.
                for (int i = elements.size () - 1; i>=0; i--) {
                    elements.remove (i);
                    elements.add(i, que.remove());
                }
                num = count;
                // -1 marks that no next page exists.
                nextStart = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCount () {
        return count;
    }

    public void reset () {
        position= 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMoreElements() {
        // The end is the server total, not the buffered size.
        if (position == count)
            return false;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T nextElement() {
        if (position == count)  // Already reached at the end.
            throw new NoSuchElementException();
        // The next page is fetched when position reaches the end of the buffer.
        if (position >= elements.size())    // This means that it is time to fetch next page.
            fetchUntil (position + 1);
        if (position >= elements.size())
            throw new NoSuchElementException();
        return elements.get(position++);
    }

    /**
     * Returns up to ten elements as a view backed by the buffer, fewer at the end. It fetches more
     * pages when fewer than ten are buffered ahead.
     */
    public List<T> nextTenElements ()
    {
        if (position == count) //already reached at the end
            throw new NoSuchElementException();
        if (nextStart != -1) {
            if (elements.size() - position < 10)    // If not enough elements are cached then fetch next Page
                fetchUntil (position + 10);
        }
        List<T> ret = null;
        if (position+10 <= elements.size()) {
            ret = elements.subList(position, position+10);
            position += 10;
        } else {
            ret = elements.subList(position, elements.size());
            position = count;
        }
        return ret;
    }

    public void close() {
        //Nothing to close now, cursor is purely in memory.
    }

    /**
     * This method returns how many elements are present in the internal buffer.
     * @return number of cached elements.
     */
    public int available () {
        return elements.size ();
    }

    public void seek(int pos) throws IndexOutOfBoundsException {
        // Limited to buffered elements, which can be fewer than count.
        if (pos < 0 || pos >= elements.size()) {
            throw new IndexOutOfBoundsException ("Cannot seek the cursor to the specified position "+pos);
        }
        position = pos;
    }

    /**
     * Returns the list of elements represented by the result cursor.
     * Pages that are not yet buffered are fetched first.
     * @param startIndex position from which the elements are requested
     * @param endIndex   position of the last requested element.
     * @return list of elements specified by the start index and end index.
     */
    public List<T> getElements(int startIndex, int endIndex) {

        // endIndex is inclusive. Pages are fetched until it is buffered or everything is. With
        // count 25, (20, 30) returns indices 20 to 24 as a view backed by the buffer.
        fetchUntil (endIndex + 1);
        List<T> ret;
        if (endIndex < elements.size())
            ret = elements.subList (startIndex, endIndex+1);
        else
            ret = elements.subList(startIndex, elements.size());
        return ret;

    }


    private void fetchNextPage () {
        try {
            // Writes "start" into the shared params map, so the same map passed in by the caller
            // changes too. Failures are printed and the buffer stays as it was.
            this.params.put ("start", nextStart+"");
            JsonParser resp = JsonRequest.getJson(url, this.params);
            init (resp);
        } catch (Exception ex) {
            ex.printStackTrace ();
        }
    }

    private void fetchUntil (int size) {
        while (elements.size() < size && nextStart != -1) {
            int last = nextStart;
            fetchNextPage ();
            if (nextStart == last)
                break;
        }
    }

}
