/*
 * Declares the Retrofit endpoints: a form-encoded token request, reads of warehouses and in-stock
 * rows, a batched detail query and a form-encoded unload. The login and list calls return Call
 * objects that the caller runs with execute or enqueue. The detail and unload calls return RxJava
 * Observables, which ServiceLocator's call adapter subscribes on the io scheduler.
 */
package it.ikon.oir.api_service;

import io.reactivex.rxjava3.core.Observable;

import it.ikon.oir.models.GetUnloadsLargeModel;
import it.ikon.oir.models.LoginResponseDTO;
import it.ikon.oir.models.ProductDTO;
import it.ikon.oir.models.ProductLargeDTO;
import it.ikon.oir.models.WarehouseDTO;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The back end's calls. The token goes, as stored, into the Authorization header.
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("token")
    Call<LoginResponseDTO> login(@Field("username") String user, @Field("password") String password,
                                 @Field("grant_type") String grantType);

    @GET("api/warehouses")
    Call<List<WarehouseDTO>> getWarehouses(@Header("Authorization") String token);

    /**
     * warehouseId goes into the URL, for example api/stock/in-stock?warehouseId=2.
     */
    @GET("api/stock/in-stock")
    Call<List<ProductDTO>> getInStock(@Query("warehouseId") long warehouseId, @Header("Authorization") String token);

    /**
     * Gson writes GetUnloadsLargeModel as the JSON request body.
     */
    @POST("api/stock/in-stock-large")
    Observable<ArrayList<ProductLargeDTO>> getInStockLarge(@Body GetUnloadsLargeModel model,
                                                           @Header("Authorization") String token);

    @FormUrlEncoded
    @POST("api/stock/unload")
    Observable<ResponseBody> unloadProduct(@Field("stockId") long id, @Field("quantity") int quantity,
                                           @Field("price") double price, @Field("note") String note,
                                           @Header("Authorization") String token);
}
