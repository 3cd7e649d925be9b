/*
 * Fills a RecyclerView of memo search results. Each row's layout depends on the list mode and the
 * memo type, and the row is filled with text, a date label and a thumbnail. getItemViewType
 * returns the layout resource id itself, and onCreateViewHolder inflates that id directly, so the
 * two methods must stay in step. Photo-like thumbnails come from "sc_" files in the external
 * cache, which cacheBitmap or cacheBitmapPath build through cacheSaveBitmap on first use; movie
 * frames come from cacheBitmapMovie. The memo list is shared with the caller by reference, and add
 * and setSearchListType change the data or the mode without notifying the view.
 */
package com.alverio.memotalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverio.memotalk.MemoSearchListActivity;
import com.alverio.memotalk.R;
import com.alverio.memotalk.common.CommonUtillity;
import com.alverio.memotalk.common.Const;
import com.alverio.memotalk.model.MemoEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MemoSearchListAdapter extends RecyclerView.Adapter<MemoSearchListAdapter.ViewHolder> {

    /**
     * Assigned from the constructor argument without copying, so add() and the caller work on one
     * list.
     */
    private ArrayList<MemoEntity> memoList = null;
    private Context context;
    /**
     * SMALL selects compact rows; any other value selects the big card layouts, both in
     * getItemViewType and in onBindViewHolder.
     */
    private MemoSearchListActivity.SearchListType searchListType;
    /**
     * Width in pixels that cached thumbnails are sized against; cacheSaveBitmap uses half of it
     * for both the sample size and the resize target.
     */
    private int imageWSize;

    /**
     * Looks up the four views once per inflated row. A layout without one of these ids leaves that
     * field null, so each bind branch touches only the views its layout has.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageMaster;
        public TextView textContent;
        public TextView textAudioTime;
        public TextView textDate;

        public ViewHolder(View itemView) {
            super(itemView);
            imageMaster = (ImageView) itemView.findViewById(R.id.imageMaster);
            textContent = (TextView) itemView.findViewById(R.id.textContent);
            textAudioTime = (TextView) itemView.findViewById(R.id.textAudioTime);
            textDate = (TextView) itemView.findViewById(R.id.textDate);

            // Setting a listener also marks the row view as clickable.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    public MemoSearchListAdapter(Context context, MemoSearchListActivity.SearchListType searchListType, int imageWSize, ArrayList<MemoEntity> memoList) {
        this.context = context;
        this.searchListType = searchListType;
        this.imageWSize = imageWSize;
        this.memoList = memoList;
    }

    /**
     * The value is a layout resource id rather than a small index, so RecyclerView keeps one
     * recycling pool per layout.
     */
    @Override
    public int getItemViewType(int position) {
        int cell_id = R.layout.cell_text_search_big;

        // In SMALL mode every memo type shares one layout, so the item at position is never read.
        if (this.searchListType == MemoSearchListActivity.SearchListType.SMALL) {
            cell_id = R.layout.cell_search_small;
        } else {
            MemoEntity item = memoList.get(position);

            // Photo, drawing, map and capture memos all render as photos, then movies and
            // recordings get their own cards. Any other type falls back to the big text card.
            if (item.getMemoTp() == Const.CONST_CONTENTS_PHOTO || item.getMemoTp() == Const.CONST_CONTENTS_PAINT || item.getMemoTp() == Const.CONST_CONTENTS_LOCATION || item.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                cell_id = R.layout.cell_photo_search_big;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                cell_id = R.layout.cell_movie_search_big;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_RECORD) {
                cell_id = R.layout.cell_record_search_big;
            }
        }

        return cell_id;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is the layout id from getItemViewType; attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        MemoEntity item = memoList.get(position);

        // Small rows have an icon or thumbnail, up to three lines of text and a date label. Each
        // of the four type branches sets all three views, because a recycled holder still shows
        // the previous row's values.
        if (this.searchListType == MemoSearchListActivity.SearchListType.SMALL) {
            viewHolder.textContent.setMaxLines(3);

            if (item.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                viewHolder.imageMaster.setImageResource(R.drawable.memo_defalt_ic);
                viewHolder.textContent.setText(item.getContent());
                viewHolder.textDate.setText(getDateString(item.getRegDt()));
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_PHOTO ||
                    item.getMemoTp() == Const.CONST_CONTENTS_PAINT ||
                    item.getMemoTp() == Const.CONST_CONTENTS_LOCATION ||
                    item.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                // Decoded only for its size, so that every small thumbnail matches the default
                // icon's dimensions.
                Bitmap bitmapSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.memo_defalt_ic);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The cached file is already reduced, and sampling by 4 cuts each side to a
                // quarter again before the final scale.
                options.inSampleSize = 4;
                // cacheBitmapPath builds the cache file when it is missing, so the path exists
                // afterwards unless the source was missing or could not be decoded.
                String cachePath = cacheBitmapPath(context.getExternalFilesDir(item.getFilePath()).getAbsolutePath(), item.getFileName());

                File fPath = new File(cachePath);
                Bitmap bitmap;

                // No cache file means the source could not be used, so the thumbnail-sized
                // not-found image stands in.
                if (!fPath.isFile()) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image_thumb);
                } else {
                    bitmap = BitmapFactory.decodeFile(cachePath, options);
                }

                // Example: if the icon decodes to 96x96, every thumbnail becomes 96x96 whatever
                // its aspect ratio.
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSmall.getWidth(), bitmapSmall.getHeight(), true);
                bitmap = CommonUtillity.setImageRoundCorner(bitmap, CommonUtillity.DpToPixel(context, 5));

                viewHolder.imageMaster.setImageBitmap(bitmap);

                // A memo with null or empty content shows a fixed string resource instead of a
                // blank line.
                if (item.getContent() == null || "".equals(item.getContent())) {
                    viewHolder.textContent.setText(context.getString(R.string.item_common_008));
                } else {
                    viewHolder.textContent.setText(item.getContent());
                }

                viewHolder.textDate.setText(getDateString(item.getRegDt()));
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                Bitmap bitmapSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.memo_defalt_ic);

                // Reads the cached MINI_KIND frame or creates it, then scales it the same way as
                // photos.
                Bitmap bitmap = cacheBitmapMovie(context.getExternalFilesDir(item.getFilePath()).getAbsolutePath(), item.getFileName());

                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSmall.getWidth(), bitmapSmall.getHeight(), true);
                bitmap = CommonUtillity.setImageRoundCorner(bitmap, CommonUtillity.DpToPixel(context, 5));

                bitmap = CommonUtillity.setImageMergerBitmap(bitmap,
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.list_video_play2_ic));

                viewHolder.imageMaster.setImageBitmap(bitmap);

                if (item.getContent() == null || "".equals(item.getContent())) {
                    viewHolder.textContent.setText(context.getString(R.string.item_common_008));
                } else {
                    viewHolder.textContent.setText(item.getContent());
                }

                viewHolder.textDate.setText(getDateString(item.getRegDt()));
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_RECORD) {
                // Recordings show a fixed icon, and no file is read for them.
                viewHolder.imageMaster.setImageResource(R.drawable.memo_audio_ic);

                if (item.getContent() == null || "".equals(item.getContent())) {
                    viewHolder.textContent.setText(context.getString(R.string.item_common_008));
                } else {
                    viewHolder.textContent.setText(item.getContent());
                }

                viewHolder.textDate.setText(getDateString(item.getRegDt()));
            }
        } else {
            // Big cards show up to 15 lines ending in an ellipsis. No date label is set in this
            // mode.
            viewHolder.textContent.setMaxLines(15);
            viewHolder.textContent.setEllipsize(TextUtils.TruncateAt.END);

            if (item.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                viewHolder.textContent.setText(item.getContent());
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_PHOTO ||
                    item.getMemoTp() == Const.CONST_CONTENTS_PAINT ||
                    item.getMemoTp() == Const.CONST_CONTENTS_LOCATION ||
                    item.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                // Uses cacheBitmap's full cached thumbnail, not the quarter-sampled one used by
                // small rows.
                Bitmap bitmap = cacheBitmap(context.getExternalFilesDir(item.getFilePath()).getAbsolutePath(), item.getFileName());
                bitmap = CommonUtillity.setImageRoundCorner(bitmap, CommonUtillity.DpToPixel(context, 5));

                viewHolder.imageMaster.setImageBitmap(bitmap);

                if (item.getContent() == null || "".equals(item.getContent())) {
                    // GONE instead of empty text lets the card close up around the image. The
                    // VISIBLE branch must restore visibility because the holder may have been
                    // hidden by an earlier row.
                    viewHolder.textContent.setVisibility(View.GONE);
                } else {
                    viewHolder.textContent.setVisibility(View.VISIBLE);
                    viewHolder.textContent.setText(item.getContent());
                }
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                Bitmap bitmap = cacheBitmapMovie(context.getExternalFilesDir(item.getFilePath()).getAbsolutePath(), item.getFileName());
                bitmap = CommonUtillity.setImageRoundCorner(bitmap, CommonUtillity.DpToPixel(context, 5));

                viewHolder.imageMaster.setImageBitmap(bitmap);

                if (item.getContent() == null || "".equals(item.getContent())) {
                    viewHolder.textContent.setVisibility(View.GONE);
                } else {
                    viewHolder.textContent.setVisibility(View.VISIBLE);
                    viewHolder.textContent.setText(item.getContent());
                }
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_RECORD) {
                // etc1 goes into textAudioTime as is, without any formatting.
                viewHolder.textAudioTime.setText(item.getEtc1());

                if (item.getContent() == null || "".equals(item.getContent())) {
                    viewHolder.textContent.setVisibility(View.GONE);
                } else {
                    viewHolder.textContent.setVisibility(View.VISIBLE);
                    viewHolder.textContent.setText(item.getContent());
                }
            }
        }

        // Tagging the row with its memo lets code that holds only the view get back to the entity.
        viewHolder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return memoList.size();
    }

    /**
     * Appends without notifying, so the caller must call a notify method before the new row can
     * appear.
     */
    public void add(MemoEntity memoEntity) {
        memoList.add(memoEntity);
    }

    /**
     * Existing rows keep their layout until the caller refreshes the list; after that,
     * getItemViewType picks layouts for the new mode.
     */
    public void setSearchListType(MemoSearchListActivity.SearchListType searchListType) {
        this.searchListType = searchListType;
    }

    /**
     * Formats regDate, which must parse with yyyy-MM-dd HH:mm:ss, as a time for memos after
     * today's midnight and as yy/MM/dd otherwise.
     */
    private String getDateString(String regDate) {
        String strDateFormat;

        // Builds today's midnight by formatting the current day, appending 00:00:00 and parsing
        // the result.
        Date toDayDate = CommonUtillity.DateStringToDate(CommonUtillity.getCurrentTime("yyyy-MM-dd") + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
        Date dataDate = CommonUtillity.DateStringToDate(regDate, "yyyy-MM-dd HH:mm:ss");

        // Entries from today show the time, older ones the date
        if (toDayDate.getTime() < dataDate.getTime()) {
            // aa is the am/pm marker and hh the 12-hour clock. A memo stamped exactly at midnight
            // fails the strict comparison and gets the date format.
            strDateFormat = "aa hh:mm";
        } else {
            strDateFormat = "yy/MM/dd";
        }

        // SimpleDateFormat uses the default locale, so the am/pm text follows the device language.
        SimpleDateFormat formatter = new SimpleDateFormat(strDateFormat);
        String strDate = formatter.format(dataDate);

        return strDate;
    }

    /**
     * Returns the "sc_" cached thumbnail if one exists, otherwise builds and stores it through
     * cacheSaveBitmap. The cache key is the file name only; filePath is not part of it.
     */
    private Bitmap cacheBitmap(String filePath, String fileName) {
        String cacheFilePath = context.getExternalCacheDir() + "/sc_" + fileName;

        Bitmap bitmap;
        File f = new File(cacheFilePath);

        if (f.isFile()) {
            bitmap = BitmapFactory.decodeFile(cacheFilePath);
        } else {
            bitmap = cacheSaveBitmap(filePath, fileName);
        }

        return bitmap;
    }

    /**
     * Runs the same cache check as cacheBitmap but returns the path, so the caller can decode with
     * its own options. The path is returned even when building failed, so the caller must check
     * that the file exists.
     */
    private String cacheBitmapPath(String filePath, String fileName) {
        String cacheFilePath = context.getExternalCacheDir() + "/sc_" + fileName;

        File f = new File(cacheFilePath);

        if (!f.isFile()) {
            cacheSaveBitmap(filePath, fileName);
        }

        return cacheFilePath;
    }

    /**
     * Builds a thumbnail from the source image, writes it to the "sc_" cache file as JPEG at
     * quality 80, and returns it. A missing or undecodable source returns the not_found_image
     * resource and writes nothing, so the next call tries again. Only IOException is caught, and
     * the bitmap built so far is returned.
     */
    private Bitmap cacheSaveBitmap(String filePath, String fileName) {
        String cacheFilePath = context.getExternalCacheDir() + "/" + "sc_" + fileName;
        File f;
        Bitmap bitmap = null;

        try {
            f = new File(filePath + "/" + fileName);
            if (!f.isFile()) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // The first pass reads only the dimensions into options, without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath + "/" + fileName, options);
                int photoWidth = options.outWidth;
                int photoHeight = options.outHeight;
                // Example with imageWSize 1080: a 4000x3000 photo gives min(4000/540, 3000/540) =
                // min(7, 5) = 5. The decoder rounds that down to a power of two, 4, which gives
                // 1000x750. A photo under 540 on either side gives 0, which the decoder treats as
                // 1.
                int scaleFactor = Math.min(photoWidth / (imageWSize / 2), photoHeight / (imageWSize / 2));

                options.inJustDecodeBounds = false;
                options.inSampleSize = scaleFactor;
                options.inPurgeable = true;

                bitmap = BitmapFactory.decodeFile(filePath + "/" + fileName, options);
                // A photo that can't be decoded is treated as a missing one.
                if (bitmap == null) return BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image);

                // Crop very wide or very tall images, otherwise shrink to half the list width
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Example with imageWSize 1080: 1000x750 is neither wider than 1.2 times its
                // height nor taller than 1.5 times its width, and its width is at least 540, so it
                // is resized to 540. A 1200x600 image goes to setImageCropCenterBitmap with
                // 600x300 instead.
                if (height * 1.2 < width) {
                    bitmap = CommonUtillity.setImageCropCenterBitmap(bitmap, width / 2, height / 2);
                } else if (width * 1.5 < height) {
                    bitmap = CommonUtillity.setImageCropCenterBitmap(bitmap, width, (int) (height * .7));
                } else if (width >= imageWSize / 2) {
                    bitmap = CommonUtillity.setImageResizeBitmap(bitmap, imageWSize / 2);
                }

                // Rotation runs after cropping, so the crop ratios are measured on the unrotated
                // pixels.
                ExifInterface exif;
                exif = new ExifInterface(filePath + "/" + fileName);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int exifDegree = CommonUtillity.exifOrientationToDegrees(exifOrientation);

                bitmap = CommonUtillity.setBitmapRotate(bitmap, exifDegree);

                // The stored file is already rotated, so later reads from the cache need no EXIF
                // handling.
                FileOutputStream fos = new FileOutputStream(cacheFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Looks up "sc_" plus the file name with its extension replaced by .jpg, and creates that file
     * from a video frame when it is missing. fileName must contain a dot: lastIndexOf returns -1
     * otherwise, and substring throws.
     */
    private Bitmap cacheBitmapMovie(String filePath, String fileName) {
        int nameIdx = fileName.lastIndexOf(".");
        String tmpFileName = fileName.substring(0, nameIdx);

        String cacheFilePath = context.getExternalCacheDir() + "/sc_" + tmpFileName + ".jpg";

        Bitmap bitmap = null;
        try {
            File f = new File(cacheFilePath);

            if (f.isFile()) {
                bitmap = BitmapFactory.decodeFile(cacheFilePath);
            } else {
                // MINI_KIND asks the platform for a small frame, enough for list rows.
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath + "/" + fileName, MediaStore.Images.Thumbnails.MINI_KIND);
                // A movie that is gone or can't be decoded shows not_found_image and caches nothing.
                if (bitmap == null) return BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image);

                FileOutputStream fos = new FileOutputStream(cacheFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
