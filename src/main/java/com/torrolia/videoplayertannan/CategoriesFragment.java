/*
 * Grid of category tiles, four per row, that opens the matching list screen when a tile is tapped.
 * In mode 0 it reads subcategories of a parent synchronously from the app settings. In mode 1 it
 * asks MovieRepository for movie categories and fills the grid when the callback fires. The
 * adapter always reads the categories field, while allCategories keeps the full repository result
 * for getAllCategories. Tile size is computed once in onCreateView from the screen width, and
 * images load from http URLs through Volley or are decoded from inline Base64.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends Fragment {

    public List<Category> categories;
    public List<Category> allCategories;
    ImageLoader imageLoader;
    VolleyManager imageLoaderProvider;
    int cellHeight;
    int columnWidth;
    private CategoriesAdapter adapter;
    private RecyclerView categoriesList;
    private int parentId = 0;
    private Boolean isChild = false;
    private Context context = null;
    private int categoryMode;

    AdapterView.OnItemClickListener itemClickListener;

    public CategoriesFragment() {
        // Required empty public constructor
    }


    /**
     * The list argument is not kept: CategoriesAdapter reads the categories field directly, so
     * that field must already hold the rows to show before this runs.
     */
    private void setupAdapter(List<Category> categories) {
        adapter = new CategoriesAdapter();
        categoriesList.setAdapter(adapter);
    }

    // mode 0 shows live categories, mode 1 loads movie categories
    private void loadCategories() {
        // Any exception while loading is swallowed, leaving the grid without new rows.
        try {
            if (categoryMode == 0) {
                categories = MyApplication.settings.getSubCategories(parentId);
                setupAdapter(categories);
            } else if (categoryMode == 1) {
                MovieRepository rep = new MovieRepository();
                rep.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
                    @Override
                    public void onCategoriesLoaded(List<Category> cats) {
                        Log.i("Categories", "" + cats.size());
                        allCategories = cats;
                        for (Category c : allCategories) {
                            if (c.lockFlag == 0)
                                categories.add(c);
                        }

                        setupAdapter(cats);
                    }
                });
                rep.loadMovieCategories();


            }
        } catch (Exception ex) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        categoryMode = getArguments().getInt("MODE");
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        Bundle args = getArguments();
        // PARENT_ID is used only when IS_CHILD is true; otherwise parentId stays 0.
        if (args != null) {
            int pid = args.getInt("PARENT_ID");
            Boolean isc = args.getBoolean("IS_CHILD");
            if (isc) {
                parentId = pid;
                isChild = isc;
            }
        }

        categoriesList = (RecyclerView) v.findViewById(R.id.categoriesList);

        categoriesList.setLayoutManager(new GridLayoutManager(getActivity(),4,GridLayoutManager.VERTICAL,false));

        // Get the ImageLoader through your singleton class.
        imageLoaderProvider = VolleyManager.getInstance();
        imageLoader = imageLoaderProvider.getImageLoader();
        // Both lists are created before loadCategories runs, so the mode 1 callback has a list to
        // append to.
        categories = new ArrayList<>();
        allCategories = new ArrayList<>();

        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;

        columnWidth = (int)(screenWidth*0.8);
        // Tiles share 80% of the screen width minus 80 px across four columns. For example, 1920
        // px gives 1536, then (1536-80)/4 = 364 px wide and 364*1.2 = 436 px tall.
        columnWidth = (columnWidth-80)/4;
        cellHeight = (int)(columnWidth*1.2);

        // Must come after the tile size is set, because view holders created for the new adapter
        // read columnWidth and cellHeight.
        loadCategories();


        return v;
    }




    public void setOnItemClickListener(AdapterView.OnItemClickListener handler) {
        this.itemClickListener = handler;
    }

    /**
     * Replaces the list the adapter reads without notifying it, so the grid changes only on its
     * next rebind.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;

    }

    public List<Category> getAllCategories() {
        return allCategories;
    }


    public void setContext(Context ctx) {
        this.context = ctx;
    }




    public void onResume() {
        super.onResume();
    }


    /**
     * Binds categories to tiles by position; both the row count and each row come from the outer
     * categories field.
     */
    public class CategoriesAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindCategory((CategoryViewHolder)holder,position);
        }

        public void bindCategory(final CategoryViewHolder holder,int position) {
            Category category = categories.get(position);
            holder.bind(category);
        };
        @Override
        public int getItemCount() {
            // A null list shows an empty grid rather than failing.
            if (categories == null)
                return 0;
            return categories.size();
        }

        public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.categories_list_item, parent, false);

            return new CategoryViewHolder(itemView);
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
            public TextView titleView;
            public ImageView imageView;
            public Category category;
            public ImageLoader.ImageContainer imageRequest;

            public CategoryViewHolder(View view) {
                super(view);

                imageView = (ImageView) view.findViewById(R.id.image);
                titleView = (TextView) view.findViewById(R.id.txt_name);

                FrameLayout holder = (FrameLayout)  view.findViewById(R.id.holder);



                // Each tile frame is columnWidth wide and cellHeight + 90 tall, for example 364 by
                // 526 px, with 10 px above and below.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(columnWidth, cellHeight+90);
                params.setMargins(0,10,0,10);
                holder.setLayoutParams(params);
                holder.setOnClickListener(this);
            }

            public void bind(Category item) {
                titleView.setVisibility(View.VISIBLE);

                category = item;
                titleView.setText(category.name);

                String src = category.imageSource;

                // Holders are recycled, so any image request still running for the previous
                // category is cancelled before its bitmap can land on this tile.
                if (imageRequest != null) {
                    imageRequest.cancelRequest();
                }
                if (src.startsWith("http")) {
                    imageLoader = imageLoaderProvider.getImageLoader();
                    imageRequest = imageLoader.get(src, new ImageLoader.ImageListener() {

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {



                            // Volley may call this first with isImmediate true and a null bitmap
                            // when the image is not cached, which clears the tile until the real
                            // response arrives.
                            imageView.setImageBitmap(response.getBitmap());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }else {
                    try {
                        // Any source not starting with http is treated as Base64 image data. A
                        // decode exception clears the image, and bytes that are not an image give
                        // a null bitmap, which also leaves the tile blank.
                        byte[] decoded = Base64.decode(src, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        imageView.setImageDrawable(null);
                    }
                }

           }

            @Override
            public void onClick(View v) {
                Intent catchannels;

                // Mode 0 opens ChannelsActivity; otherwise the category's isSeries flag picks
                // either the series list screen or the movie list screen.
                if (categoryMode == 0)
                    catchannels = new Intent(getActivity().getApplicationContext(), ChannelsActivity.class);
                else {
                    //check if is series
                    if (category.isSeries){
                        catchannels = new Intent(getActivity().getApplicationContext(), SeriesListActivity.class);
                    }else {
                        catchannels = new Intent(getActivity().getApplicationContext(), MoviesListActivity.class);

                    }
                }

                catchannels.putExtra("PARENT_CATEGORY", category.categoryId);
                catchannels.putExtra("PARENT_NAME", category.name);

                // Records the tapped category in a global before leaving, in addition to the id
                // and name passed as extras.
                MyApplication.lastCategoryId = category.categoryId;
                startActivity(catchannels);
            }
        }


    }

}
