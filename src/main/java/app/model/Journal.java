/*
 * Holds Transaction notes parsed from a JSON response, three counters from its stats object, and
 * load and sync flags. clearNotes resets the flags together with the list.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppUtils;

public class Journal extends ApiResponse {

	public int noteId = -1;

	/**
	 * Stays null when the JSON constructor finds no notes array, because only the no-argument
	 * constructor creates an empty list.
	 */
	public List notes = null;

	public boolean loaded = false;
	public boolean synced = false;

	public int todoCount = -1;
	public int todoDeferredCount = -1;
	public int orderCount = -1;

	public Journal() {

		notes = new ArrayList();

	}

	public Journal(JSONObject jsonObject) {

		super(jsonObject);

		if (jsonObject != null) {

			try {

				JSONArray jsonArray = jsonObject.getJSONArray("notes");

				if (jsonArray != null) {

					notes = new ArrayList();

					for (int x = 0; x < jsonArray.length(); x++) {
						notes.add(new Transaction((JSONObject) jsonArray.get(x)));
					}

				}

			} catch (Exception e) {

			}

			try {

				// If stats is missing, the counters keep -1. When it is present, any negative
				// value read is raised to 0.
				JSONObject statsObject = jsonObject.getJSONObject("stats");

				if (statsObject != null) {

					todoCount = getInt("todo", statsObject);

					if (todoCount < 0) {
						todoCount = 0;
					}

					todoDeferredCount = getInt("todo_deferred", statsObject);

					if (todoDeferredCount < 0) {
						todoDeferredCount = 0;
					}

					orderCount = getInt("order", statsObject);

					if (orderCount < 0) {
						orderCount = 0;
					}

				}

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Returns the last note's transactionId, or 0 when sizeOf reports no notes.
	 */
	public int lastNoteId() {
		if (AppUtils.sizeOf(notes) > 0) {
			return ((Transaction) notes.get(notes.size() - 1)).transactionId;
		}
		return 0;
	}

	public void clearNotes() {
		notes = new ArrayList();
		loaded = false;
		synced = false;
	}
}
