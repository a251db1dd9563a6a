/*
 * A Retrofit API for a multipart POST to /api/dropfile.php carrying a file part and a text part
 * "name"; the leading slash resolves the path from the base URL's host root.
 */
package ru.dralelor.vkt4;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadImageInterface {
    @Multipart
    @POST("/api/dropfile.php")
    Call<ResponseBody> uploadFile(@Part MultipartBody.Part file, @Part("name") RequestBody name);
}
