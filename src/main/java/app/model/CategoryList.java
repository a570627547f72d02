/*
 * Parses the "category" array of a response and reorders it into a flat list in which each
 * top-level category is directly followed by its children. All categories are first sorted with a
 * shared comparator, then the list is rebuilt by inserting each child after its parent.
 * getCustomCategoriesExcept reads that final ordering.
 */
package app.model;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryList extends ApiResponse 
{
	/**
	 * Orders top-level categories (parentId -1) before children, built-in before custom, then by
	 * name at primary collator strength, which ignores case.
	 */
	private static Comparator categoryOrder = new Comparator() {

		private Collator collator = null;

		public int compareCategories(Category category1, Category category2)
		{
			// The collator is created on first use with the default locale current at that moment
			// and then reused.
			if (collator == null) 
			{
				collator = Collator.getInstance(Locale.getDefault());
				collator.setStrength(Collator.PRIMARY);// ignore case
			}

			// If either side has a parent, a top-level one sorts first; when both have parents
			// they fall through to the later checks.
			if (category1.parentId != -1 || category2.parentId != -1)
			{
				if (category1.parentId == -1)
					return -1;

				if (category2.parentId == -1)
					return 1;
			}

			// A null name on either side yields 1, placing the first argument after the second
			// whatever their order.
			if (category1.name == null || category2.name == null)
				return 1;

			// Unless both are custom, a custom category sorts after a built-in one; two built-ins
			// or two customs go on to the name comparison.
			if (!category1.custom || !category2.custom)
			{
				if (category1.custom)
					return 1;
				else if (category2.custom)
					return -1;
			}

			return collator.compare(category1.name, category2.name);
		}

		public int compare(Object o1, Object o2)
		{
			Category Category1 = (Category) o1;
			Category Category2 = (Category) o2;

			return compareCategories(Category1, Category2);
		}
	};
	
	public List categories = null;
	public int limit = 0;
	public int used = 0;
	
	public CategoryList()
	{
		super();
	}
	
	public CategoryList(JSONObject json)
	{
		super(json);
		
		limit = getInt("limit", json);
		used = getInt("used", json);
		categories = new ArrayList();
		
		if (json != null)
		{
			try
			{
				categories = new ArrayList();

				// A missing "category" key throws here and is swallowed, leaving categories empty;
				// a non-object element ends the loop, keeping the entries parsed before it.
				JSONArray array = json.getJSONArray("category");
				if (array != null)
				{
					for (int i = 0; i < array.length(); ++i)
					{
						JSONObject item = (JSONObject) array.get(i);						
						Category entry = new Category(item);						

						categories.add(entry);
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		
		// categories is empty here when json is null.
		Collections.sort(categories, categoryOrder);
		
		// Top-level categories, already in sorted order, form the skeleton into which children are
		// inserted.
		List mainCategories = new ArrayList();
		
		for(Category category : (List<Category>) categories)
		{
			if(category.parentId == -1)
				mainCategories.add(category);
		}
		
		// Walks the sorted list from the end, because each child is inserted directly after its
		// parent; for children B then C of parent P, C is inserted first giving P, C, then B gives
		// P, B, C.
		for(int i=0; i < categories.size(); ++i)
		{
			Category category = (Category) categories.get(categories.size() - i - 1);
			
			if(category.parentId != -1)
			{
				boolean found = false;
				for(int j=0; j < mainCategories.size(); ++j)
				{
					// parentId is read unnegated, so it is compared with the absolute value of
					// each parent's id.
					if(category.parentId == Math.abs(((Category) mainCategories.get(j)).id))
					{
						mainCategories.add(j + 1, category);
						((Category) mainCategories.get(j)).hasChildren = true;
						found = true;
						break;
					}
				}
				
				// A child whose parent is not among the top-level entries is appended at the end;
				// these land in reverse sort order.
				if(!found)
					mainCategories.add(category);
			}			
		}
		
		categories = mainCategories;
	}
	
	/**
	 * Returns top-level custom categories from the ordered list except the one whose id equals
	 * excludedCategoryId; as custom ids are negated, that argument must be the negated id to
	 * exclude anything.
	 */
	public List getCustomCategoriesExcept(int excludedCategoryId)
	{
		List customCategories = new ArrayList();
		
		for(Category category : (List<Category>) categories)
		{
			if(category.id != excludedCategoryId && category.parentId == -1 && category.custom)
			{
				customCategories.add(category);
			}
		}
		
		return customCategories;
	}

}
