/*
 * Reads a flat XML list: a root countries element holding country elements whose name, code and
 * phoneCode attributes become Country objects, in document order. parseCountries sets up a pull
 * parser and closes the stream in every case, and readCountries walks the root's children.
 * readCountry takes one country element, and skipElement consumes any other element with all its
 * descendants; each leaves the parser on that element's end tag so the loop stays on one level.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a list of countries from an XML stream.
 */
public class CountryParser {

    // We don't use namespaces
    private static final String namespace = null;


    public List<Country> parseCountries(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null input encoding lets the parser detect the encoding from the stream and its
            // XML declaration.
            parser.setInput(in, null);
            // Moves to the first start tag, the root, which readCountries then requires to be
            // named countries.
            parser.nextTag();
            return readCountries(parser);
        }catch (Exception e){
            Log.d("TAG", e.getMessage());
            // Logs and rethrows unchanged; Java's precise rethrow lets the catch-all keep the
            // method's two declared checked types.
            throw e;
        } finally {
            // Runs on success and failure alike, so the stream is closed whatever the outcome.
            in.close();
        }
    }

    private List<Country> readCountries(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Country> countries = new ArrayList<Country>();

        // A different root name throws XmlPullParserException; a null namespace matches any
        // namespace.
        parser.require(XmlPullParser.START_TAG, namespace, "countries");
        // Stops at the root's end tag, because readCountry and skipElement each consume their own
        // element's end tag; text and other events are passed over by the continue.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            // Reads the country tags and skips any other tag
            if (name.equals("country")) {
                countries.add(readCountry(parser));
            } else {
                skipElement(parser);
            }
        }
        return countries;
    }

    // Reads the name, code and phoneCode attributes of a country tag.
    private Country readCountry(XmlPullParser parser) throws IOException, XmlPullParserException {
        String code = null;
        String name = null;
        String phoneCode = null;

        // Missing attributes come back as null and are stored as null.
        name = parser.getAttributeValue(null, "name");
        code = parser.getAttributeValue(null, "code");
        phoneCode = parser.getAttributeValue(null, "phoneCode");

        Country country = new Country(name, code, phoneCode);
        // Expects this country element's end tag next, so country elements must contain no child
        // elements or text.
        parser.nextTag();
        return country;
    }


    // Skips tags the parser isn't interested in. Uses depth to handle nested tags. i.e.,
    // if the next tag after a START_TAG isn't a matching END_TAG, it keeps going until it
    // finds the matching END_TAG (as indicated by the value of "depth" being 0).
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // For example, starting on a start tag a that contains an empty element b, the depth goes
        // 1, then 2 at b's start, 1 at b's end and 0 at a's end, leaving the parser on a's end
        // tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }


    /**
     * Non-static inner class with a private constructor, so only CountryParser creates instances;
     * toString yields the name when a country is shown as text.
     */
    public class Country {
        public final String name;
        public final String code;
        public final String phoneCode;

        private Country(String name,String code, String phoneCode) {
            this.name = name;
            this.code = code;
            this.phoneCode = phoneCode;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
