/*
 * Builds a ClassifierModel from a JSON stream. The whole stream is buffered and closed, then
 * parsed and checked so that the label, weight-row and bias counts agree and every weight row has
 * row 0's nonzero length. Every JSON error becomes a ModelFormatException, while read failures
 * pass through as IOException.
 */
package com.tmd.sdk.core.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a {@link ClassifierModel} from JSON: {"labels": [..], "weights": [[..], ..], "bias": [..]},
 * one weight row and one bias per label, every row as long as the feature vector.
 */
public final class ModelLoader {

    private ModelLoader() { }

    public static ClassifierModel load(InputStream in) throws ModelFormatException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when reading throws, so the caller gives up ownership of
            // it on every path.
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            JSONArray labelArray = json.getJSONArray("labels");
            JSONArray weightArray = json.getJSONArray("weights");
            JSONArray biasArray = json.getJSONArray("bias");
            int count = labelArray.length();
            // For example, three labels with two bias values fail here, and so do zero labels,
            // since ClassifierModel.evaluate reads weights[0].
            if (count == 0 || weightArray.length() != count || biasArray.length() != count) {
                throw new ModelFormatException("Expected one weight row and one bias for each of the " + count + " labels");
            }
            String[] labels = new String[count];
            double[][] weights = new double[count][];
            double[] bias = new double[count];
            for (int i = 0; i < count; i++) {
                labels[i] = labelArray.getString(i);
                JSONArray row = weightArray.getJSONArray(i);
                // Rows of lengths 4, 4 and 5 fail at i = 2; the shared length becomes the feature
                // count that evaluate later checks against.
                if (row.length() == 0 || row.length() != weightArray.getJSONArray(0).length()) {
                    throw new ModelFormatException("Weight row " + i + " has " + row.length() + " values");
                }
                weights[i] = new double[row.length()];
                for (int j = 0; j < row.length(); j++) {
                    weights[i][j] = row.getDouble(j);
                }
                bias[i] = biasArray.getDouble(i);
            }
            return new ClassifierModel(labels, weights, bias);
        } catch (JSONException e) {
            throw new ModelFormatException("Not a classifier model: " + e.getMessage(), e);
        }
    }
}
