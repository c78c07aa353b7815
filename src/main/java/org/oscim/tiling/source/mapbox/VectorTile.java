package org.oscim.tiling.source.mapbox;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class VectorTile {
    private VectorTile() {}

    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }

    public interface tileOrBuilder extends
            GeneratedMessageLite.ExtendableMessageOrBuilder<
                    tile, tile.Builder> {

        java.util.List<layer>
        getLayersList();

        layer getLayers(int index);

        int getLayersCount();
    }

    public static final class tile extends
            GeneratedMessageLite.ExtendableMessage<
                    tile, tile.Builder> implements
            tileOrBuilder {
        private tile() {
        }

        private byte memoizedIsInitialized = 2;
        public static final int LAYERS_FIELD_NUMBER = 3;
        // Looked up by name through the message info.
        private Internal.ProtobufList<layer> layers_ =
                emptyProtobufList();

        public java.util.List<layer> getLayersList() {
            return layers_;
        }

        public java.util.List<? extends layerOrBuilder>
        getLayersOrBuilderList() {
            return layers_;
        }

        public int getLayersCount() {
            return layers_.size();
        }

        public layer getLayers(int index) {
            return layers_.get(index);
        }

        public layerOrBuilder getLayersOrBuilder(int index) {
            return layers_.get(index);
        }

        private void ensureLayersIsMutable() {
            Internal.ProtobufList<layer> tmp = layers_;
            if (!tmp.isModifiable()) {
                layers_ =
                        (Internal.ProtobufList<layer>)
                                GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setLayers(
                int index, layer value) {
            value.getClass();
            ensureLayersIsMutable();
            layers_.set(index, value);
        }

        private void addLayers(layer value) {
            value.getClass();
            ensureLayersIsMutable();
            layers_.add(value);
        }

        private void addLayers(
                int index, layer value) {
            value.getClass();
            ensureLayersIsMutable();
            layers_.add(index, value);
        }

        private void addAllLayers(
                Iterable<? extends layer> values) {
            ensureLayersIsMutable();
            AbstractMessageLite.addAll(
                    values, layers_);
        }

        private void clearLayers() {
            layers_ = emptyProtobufList();
        }

        private void removeLayers(int index) {
            ensureLayersIsMutable();
            layers_.remove(index);
        }

        public static tile parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static tile parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static tile parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static tile parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static tile parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static tile parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static tile parseFrom(
                InputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static tile parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static tile parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static tile parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static tile parseFrom(
                CodedInputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static tile parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(tile prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Parser<tile> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static tile getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new tile();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    // Field names and encoded schema for the lite runtime.
                    Object[] objects = new Object[]{
                            "layers_",
                            layer.class,
                    };
                    String info =
                            "\u0001\u0001\0\0\u0003\u0003\u0001\0\u0001\u0001\u0003\u041b";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser<tile> parser = PARSER;
                    if (parser == null) {
                        synchronized (tile.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.DefaultInstanceBasedParser<tile>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final tile DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new tile();
            GeneratedMessageLite.registerDefaultInstance(
                    tile.class, DEFAULT_INSTANCE);
        }

        private static volatile Parser<tile> PARSER;

        public static final class Builder extends
                GeneratedMessageLite.ExtendableBuilder<
                        tile, Builder> implements
                tileOrBuilder {
            // Construct using tile.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public java.util.List<layer> getLayersList() {
                return Collections.unmodifiableList(
                        instance.getLayersList());
            }

            @Override
            public int getLayersCount() {
                return instance.getLayersCount();
            }

            @Override
            public layer getLayers(int index) {
                return instance.getLayers(index);
            }

            public Builder setLayers(
                    int index, layer value) {
                copyOnWrite();
                instance.setLayers(index, value);
                return this;
            }

            public Builder setLayers(
                    int index, layer.Builder builderForValue) {
                copyOnWrite();
                instance.setLayers(index, builderForValue.build());
                return this;
            }

            public Builder addLayers(layer value) {
                copyOnWrite();
                instance.addLayers(value);
                return this;
            }

            public Builder addLayers(
                    int index, layer value) {
                copyOnWrite();
                instance.addLayers(index, value);
                return this;
            }

            public Builder addLayers(
                    layer.Builder builderForValue) {
                copyOnWrite();
                instance.addLayers(builderForValue.build());
                return this;
            }

            public Builder addLayers(
                    int index, layer.Builder builderForValue) {
                copyOnWrite();
                instance.addLayers(index, builderForValue.build());
                return this;
            }

            public Builder addAllLayers(
                    Iterable<? extends layer> values) {
                copyOnWrite();
                instance.addAllLayers(values);
                return this;
            }

            public Builder clearLayers() {
                copyOnWrite();
                instance.clearLayers();
                return this;
            }

            public Builder removeLayers(int index) {
                copyOnWrite();
                instance.removeLayers(index);
                return this;
            }
        }
    }

    public interface layerOrBuilder extends
            GeneratedMessageLite.
                    ExtendableMessageOrBuilder<
                            layer, layer.Builder> {

        boolean hasVersion();

        int getVersion();

        boolean hasName();

        String getName();

        ByteString
        getNameBytes();

        java.util.List<feature>
        getFeaturesList();

        feature getFeatures(int index);

        int getFeaturesCount();

        java.util.List<String>
        getKeysList();

        int getKeysCount();

        String getKeys(int index);

        ByteString
        getKeysBytes(int index);

        java.util.List<value>
        getValuesList();

        value getValues(int index);

        int getValuesCount();

        boolean hasExtent();

        int getExtent();

        boolean hasVertexCount();

        int getVertexCount();
    }

    public static final class layer extends
            GeneratedMessageLite.ExtendableMessage<
                    layer, layer.Builder> implements
            layerOrBuilder {
        private layer() {
            name_ = "";
            features_ = emptyProtobufList();
            keys_ = emptyProtobufList();
            values_ = emptyProtobufList();
            extent_ = 4096;
            version_ = 1;
        }

        private byte memoizedIsInitialized = 2;
        private int bitField0_;
        public static final int VERSION_FIELD_NUMBER = 15;
        private int version_;

        public boolean hasVersion() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public int getVersion() {
            return version_;
        }

        private void setVersion(int value) {
            bitField0_ |= 0x00000001;
            version_ = value;
        }

        private void clearVersion() {
            bitField0_ = (bitField0_ & ~0x00000001);
            version_ = 1;
        }

        public static final int NAME_FIELD_NUMBER = 1;
        private String name_;

        public boolean hasName() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public String getName() {
            return name_;
        }

        public ByteString
        getNameBytes() {
            return ByteString.copyFromUtf8(name_);
        }

        private void setName(
                String value) {
            value.getClass();
            bitField0_ |= 0x00000002;
            name_ = value;
        }

        private void setNameBytes(
                ByteString value) {
            name_ = value.toStringUtf8();
            bitField0_ |= 0x00000002;
        }

        private void clearName() {
            bitField0_ = (bitField0_ & ~0x00000002);
            name_ = getDefaultInstance().getName();
        }

        public static final int FEATURES_FIELD_NUMBER = 2;
        private Internal.ProtobufList<feature> features_;

        public java.util.List<feature> getFeaturesList() {
            return features_;
        }

        public java.util.List<? extends featureOrBuilder>
        getFeaturesOrBuilderList() {
            return features_;
        }

        public int getFeaturesCount() {
            return features_.size();
        }

        public feature getFeatures(int index) {
            return features_.get(index);
        }

        public featureOrBuilder getFeaturesOrBuilder(
                int index) {
            return features_.get(index);
        }

        private void ensureFeaturesIsMutable() {
            Internal.ProtobufList<feature> tmp = features_;
            if (!tmp.isModifiable()) {
                features_ =
                        (Internal.ProtobufList<feature>)
                                GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setFeatures(
                int index, feature value) {
            value.getClass();
            ensureFeaturesIsMutable();
            features_.set(index, value);
        }

        private void addFeatures(feature value) {
            value.getClass();
            ensureFeaturesIsMutable();
            features_.add(value);
        }

        private void addFeatures(
                int index, feature value) {
            value.getClass();
            ensureFeaturesIsMutable();
            features_.add(index, value);
        }

        private void addAllFeatures(
                Iterable<? extends feature> values) {
            ensureFeaturesIsMutable();
            AbstractMessageLite.addAll(
                    values, features_);
        }

        private void clearFeatures() {
            features_ = emptyProtobufList();
        }

        private void removeFeatures(int index) {
            ensureFeaturesIsMutable();
            features_.remove(index);
        }

        public static final int KEYS_FIELD_NUMBER = 3;
        private Internal.ProtobufList<String> keys_;

        public java.util.List<String>
        getKeysList() {
            return keys_;
        }

        public int getKeysCount() {
            return keys_.size();
        }

        public String getKeys(int index) {
            return keys_.get(index);
        }

        public ByteString
        getKeysBytes(int index) {
            return ByteString.copyFromUtf8(
                    keys_.get(index));
        }

        private void ensureKeysIsMutable() {
            Internal.ProtobufList<String> tmp = keys_;
            if (!tmp.isModifiable()) {
                keys_ =
                        (Internal.ProtobufList<String>)
                                GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setKeys(
                int index, String value) {
            value.getClass();
            ensureKeysIsMutable();
            keys_.set(index, value);
        }

        private void addKeys(
                String value) {
            value.getClass();
            ensureKeysIsMutable();
            keys_.add(value);
        }

        private void addAllKeys(
                Iterable<String> values) {
            ensureKeysIsMutable();
            AbstractMessageLite.addAll(
                    values, keys_);
        }

        private void clearKeys() {
            keys_ = emptyProtobufList();
        }

        private void addKeysBytes(
                ByteString value) {
            ensureKeysIsMutable();
            keys_.add(value.toStringUtf8());
        }

        public static final int VALUES_FIELD_NUMBER = 4;
        private Internal.ProtobufList<value> values_;

        public java.util.List<value> getValuesList() {
            return values_;
        }

        public java.util.List<? extends valueOrBuilder>
        getValuesOrBuilderList() {
            return values_;
        }

        public int getValuesCount() {
            return values_.size();
        }

        public value getValues(int index) {
            return values_.get(index);
        }

        public valueOrBuilder getValuesOrBuilder(
                int index) {
            return values_.get(index);
        }

        private void ensureValuesIsMutable() {
            Internal.ProtobufList<value> tmp = values_;
            if (!tmp.isModifiable()) {
                values_ =
                        (Internal.ProtobufList<value>)
                                GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setValues(
                int index, value value) {
            value.getClass();
            ensureValuesIsMutable();
            values_.set(index, value);
        }

        private void addValues(value value) {
            value.getClass();
            ensureValuesIsMutable();
            values_.add(value);
        }

        private void addValues(
                int index, value value) {
            value.getClass();
            ensureValuesIsMutable();
            values_.add(index, value);
        }

        private void addAllValues(
                Iterable<? extends value> values) {
            ensureValuesIsMutable();
            AbstractMessageLite.addAll(
                    values, values_);
        }

        private void clearValues() {
            values_ = emptyProtobufList();
        }

        private void removeValues(int index) {
            ensureValuesIsMutable();
            values_.remove(index);
        }

        public static final int EXTENT_FIELD_NUMBER = 5;
        private int extent_;

        public boolean hasExtent() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public int getExtent() {
            return extent_;
        }

        private void setExtent(int value) {
            bitField0_ |= 0x00000004;
            extent_ = value;
        }

        private void clearExtent() {
            bitField0_ = (bitField0_ & ~0x00000004);
            extent_ = 4096;
        }

        public static final int VERTEX_COUNT_FIELD_NUMBER = 6;
        private int vertexCount_;

        public boolean hasVertexCount() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public int getVertexCount() {
            return vertexCount_;
        }

        private void setVertexCount(int value) {
            bitField0_ |= 0x00000008;
            vertexCount_ = value;
        }

        private void clearVertexCount() {
            bitField0_ = (bitField0_ & ~0x00000008);
            vertexCount_ = 0;
        }

        public static layer parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static layer parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static layer parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static layer parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static layer parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static layer parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static layer parseFrom(
                InputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static layer parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static layer parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static layer parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static layer parseFrom(
                CodedInputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static layer parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(layer prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Parser<layer> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static layer getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new layer();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    // Field names and encoded schema for the lite runtime.
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "name_",
                            "features_",
                            feature.class,
                            "keys_",
                            "values_",
                            value.class,
                            "extent_",
                            "vertexCount_",
                            "version_",
                    };
                    String info =
                            "\u0001\u0007\0\u0001\u0001\u000f\u0007\0\u0003\u0003\u0001\u1508\u0001\u0002\u001b\u0003\u001a\u0004\u041b\u0005\u100b\u0002\u0006\u100b\u0003\u000f\u150b\0";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser<layer> parser = PARSER;
                    if (parser == null) {
                        synchronized (layer.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.DefaultInstanceBasedParser<layer>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final layer DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new layer();
            GeneratedMessageLite.registerDefaultInstance(
                    layer.class, DEFAULT_INSTANCE);
        }

        private static volatile Parser<layer> PARSER;

        public static final class Builder extends
                GeneratedMessageLite.ExtendableBuilder<
                        layer, Builder> implements
                layerOrBuilder {
            // Construct using layer.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public boolean hasVersion() {
                return instance.hasVersion();
            }

            @Override
            public int getVersion() {
                return instance.getVersion();
            }

            public Builder setVersion(int value) {
                copyOnWrite();
                instance.setVersion(value);
                return this;
            }

            public Builder clearVersion() {
                copyOnWrite();
                instance.clearVersion();
                return this;
            }

            @Override
            public boolean hasName() {
                return instance.hasName();
            }

            @Override
            public String getName() {
                return instance.getName();
            }

            @Override
            public ByteString
            getNameBytes() {
                return instance.getNameBytes();
            }

            public Builder setName(
                    String value) {
                copyOnWrite();
                instance.setName(value);
                return this;
            }

            public Builder clearName() {
                copyOnWrite();
                instance.clearName();
                return this;
            }

            public Builder setNameBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setNameBytes(value);
                return this;
            }

            @Override
            public java.util.List<feature> getFeaturesList() {
                return java.util.Collections.unmodifiableList(
                        instance.getFeaturesList());
            }

            @Override
            public int getFeaturesCount() {
                return instance.getFeaturesCount();
            }

            @Override
            public feature getFeatures(int index) {
                return instance.getFeatures(index);
            }

            public Builder setFeatures(
                    int index, feature value) {
                copyOnWrite();
                instance.setFeatures(index, value);
                return this;
            }

            public Builder setFeatures(
                    int index, feature.Builder builderForValue) {
                copyOnWrite();
                instance.setFeatures(index, builderForValue.build());
                return this;
            }

            public Builder addFeatures(feature value) {
                copyOnWrite();
                instance.addFeatures(value);
                return this;
            }

            public Builder addFeatures(
                    int index, feature value) {
                copyOnWrite();
                instance.addFeatures(index, value);
                return this;
            }

            public Builder addFeatures(
                    feature.Builder builderForValue) {
                copyOnWrite();
                instance.addFeatures(builderForValue.build());
                return this;
            }

            public Builder addFeatures(
                    int index, feature.Builder builderForValue) {
                copyOnWrite();
                instance.addFeatures(index, builderForValue.build());
                return this;
            }

            public Builder addAllFeatures(
                    Iterable<? extends feature> values) {
                copyOnWrite();
                instance.addAllFeatures(values);
                return this;
            }

            public Builder clearFeatures() {
                copyOnWrite();
                instance.clearFeatures();
                return this;
            }

            public Builder removeFeatures(int index) {
                copyOnWrite();
                instance.removeFeatures(index);
                return this;
            }

            @Override
            public java.util.List<String>
            getKeysList() {
                return java.util.Collections.unmodifiableList(
                        instance.getKeysList());
            }

            @Override
            public int getKeysCount() {
                return instance.getKeysCount();
            }

            @Override
            public String getKeys(int index) {
                return instance.getKeys(index);
            }

            @Override
            public ByteString
            getKeysBytes(int index) {
                return instance.getKeysBytes(index);
            }

            public Builder setKeys(
                    int index, String value) {
                copyOnWrite();
                instance.setKeys(index, value);
                return this;
            }

            public Builder addKeys(
                    String value) {
                copyOnWrite();
                instance.addKeys(value);
                return this;
            }

            public Builder addAllKeys(
                    Iterable<String> value) {
                copyOnWrite();
                instance.addAllKeys(value);
                return this;
            }

            public Builder clearKeys() {
                copyOnWrite();
                instance.clearKeys();
                return this;
            }

            public Builder addKeysBytes(
                    ByteString value) {
                copyOnWrite();
                instance.addKeysBytes(value);
                return this;
            }

            @Override
            public java.util.List<value> getValuesList() {
                return java.util.Collections.unmodifiableList(
                        instance.getValuesList());
            }

            @Override
            public int getValuesCount() {
                return instance.getValuesCount();
            }

            @Override
            public value getValues(int index) {
                return instance.getValues(index);
            }

            public Builder setValues(
                    int index, value value) {
                copyOnWrite();
                instance.setValues(index, value);
                return this;
            }

            public Builder setValues(
                    int index, value.Builder builderForValue) {
                copyOnWrite();
                instance.setValues(index, builderForValue.build());
                return this;
            }

            public Builder addValues(value value) {
                copyOnWrite();
                instance.addValues(value);
                return this;
            }

            public Builder addValues(
                    int index, value value) {
                copyOnWrite();
                instance.addValues(index, value);
                return this;
            }

            public Builder addValues(
                    value.Builder builderForValue) {
                copyOnWrite();
                instance.addValues(builderForValue.build());
                return this;
            }

            public Builder addValues(
                    int index, value.Builder builderForValue) {
                copyOnWrite();
                instance.addValues(index, builderForValue.build());
                return this;
            }

            public Builder addAllValues(
                    Iterable<? extends value> values) {
                copyOnWrite();
                instance.addAllValues(values);
                return this;
            }

            public Builder clearValues() {
                copyOnWrite();
                instance.clearValues();
                return this;
            }

            public Builder removeValues(int index) {
                copyOnWrite();
                instance.removeValues(index);
                return this;
            }

            @Override
            public boolean hasExtent() {
                return instance.hasExtent();
            }

            @Override
            public int getExtent() {
                return instance.getExtent();
            }

            public Builder setExtent(int value) {
                copyOnWrite();
                instance.setExtent(value);
                return this;
            }

            public Builder clearExtent() {
                copyOnWrite();
                instance.clearExtent();
                return this;
            }

            @Override
            public boolean hasVertexCount() {
                return instance.hasVertexCount();
            }

            @Override
            public int getVertexCount() {
                return instance.getVertexCount();
            }

            public Builder setVertexCount(int value) {
                copyOnWrite();
                instance.setVertexCount(value);
                return this;
            }

            public Builder clearVertexCount() {
                copyOnWrite();
                instance.clearVertexCount();
                return this;
            }
        }
    }

    public interface valueOrBuilder extends
            GeneratedMessageLite.
                    ExtendableMessageOrBuilder<
                            value, value.Builder> {

        boolean hasStringValue();

        String getStringValue();

        ByteString
        getStringValueBytes();

        boolean hasFloatValue();

        float getFloatValue();

        boolean hasDoubleValue();

        double getDoubleValue();

        boolean hasIntValue();

        long getIntValue();

        boolean hasUintValue();

        long getUintValue();

        boolean hasSintValue();

        long getSintValue();

        boolean hasBoolValue();

        boolean getBoolValue();
    }

    public static final class value extends
            GeneratedMessageLite.ExtendableMessage<
                    value, value.Builder> implements
            valueOrBuilder {
        private value() {
            stringValue_ = "";
        }

        private byte memoizedIsInitialized = 2;
        private int bitField0_;
        public static final int STRING_VALUE_FIELD_NUMBER = 1;
        private String stringValue_;

        public boolean hasStringValue() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public String getStringValue() {
            return stringValue_;
        }

        public ByteString
        getStringValueBytes() {
            return ByteString.copyFromUtf8(stringValue_);
        }

        private void setStringValue(
                String value) {
            value.getClass();
            bitField0_ |= 0x00000001;
            stringValue_ = value;
        }

        private void clearStringValue() {
            bitField0_ = (bitField0_ & ~0x00000001);
            stringValue_ = getDefaultInstance().getStringValue();
        }

        private void setStringValueBytes(
                ByteString value) {
            stringValue_ = value.toStringUtf8();
            bitField0_ |= 0x00000001;
        }

        public static final int FLOAT_VALUE_FIELD_NUMBER = 2;
        private float floatValue_;

        public boolean hasFloatValue() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public float getFloatValue() {
            return floatValue_;
        }

        private void setFloatValue(float value) {
            bitField0_ |= 0x00000002;
            floatValue_ = value;
        }

        private void clearFloatValue() {
            bitField0_ = (bitField0_ & ~0x00000002);
            floatValue_ = 0F;
        }

        public static final int DOUBLE_VALUE_FIELD_NUMBER = 3;
        private double doubleValue_;

        public boolean hasDoubleValue() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public double getDoubleValue() {
            return doubleValue_;
        }

        private void setDoubleValue(double value) {
            bitField0_ |= 0x00000004;
            doubleValue_ = value;
        }

        private void clearDoubleValue() {
            bitField0_ = (bitField0_ & ~0x00000004);
            doubleValue_ = 0D;
        }

        public static final int INT_VALUE_FIELD_NUMBER = 4;
        private long intValue_;

        public boolean hasIntValue() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public long getIntValue() {
            return intValue_;
        }

        private void setIntValue(long value) {
            bitField0_ |= 0x00000008;
            intValue_ = value;
        }

        private void clearIntValue() {
            bitField0_ = (bitField0_ & ~0x00000008);
            intValue_ = 0L;
        }

        public static final int UINT_VALUE_FIELD_NUMBER = 5;
        private long uintValue_;

        public boolean hasUintValue() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        public long getUintValue() {
            return uintValue_;
        }

        private void setUintValue(long value) {
            bitField0_ |= 0x00000010;
            uintValue_ = value;
        }

        private void clearUintValue() {
            bitField0_ = (bitField0_ & ~0x00000010);
            uintValue_ = 0L;
        }

        public static final int SINT_VALUE_FIELD_NUMBER = 6;
        private long sintValue_;

        public boolean hasSintValue() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        public long getSintValue() {
            return sintValue_;
        }

        private void setSintValue(long value) {
            bitField0_ |= 0x00000020;
            sintValue_ = value;
        }

        private void clearSintValue() {
            bitField0_ = (bitField0_ & ~0x00000020);
            sintValue_ = 0L;
        }

        public static final int BOOL_VALUE_FIELD_NUMBER = 7;
        private boolean boolValue_;

        public boolean hasBoolValue() {
            return ((bitField0_ & 0x00000040) != 0);
        }

        public boolean getBoolValue() {
            return boolValue_;
        }

        private void setBoolValue(boolean value) {
            bitField0_ |= 0x00000040;
            boolValue_ = value;
        }

        private void clearBoolValue() {
            bitField0_ = (bitField0_ & ~0x00000040);
            boolValue_ = false;
        }

        public static value parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static value parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static value parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static value parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static value parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static value parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static value parseFrom(
                InputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static value parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static value parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static value parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static value parseFrom(
                CodedInputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static value parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(value prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Parser<value> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static value getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new value();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    // Field names and encoded schema for the lite runtime.
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "stringValue_",
                            "floatValue_",
                            "doubleValue_",
                            "intValue_",
                            "uintValue_",
                            "sintValue_",
                            "boolValue_",
                    };
                    String info =
                            "\u0001\u0007\0\u0001\u0001\u0007\u0007\0\0\0\u0001\u1008\0\u0002\u1001\u0001\u0003\u1000\u0002\u0004\u1002\u0003\u0005\u1003\u0004\u0006\u1010\u0005\u0007\u1007\u0006";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser<value> parser = PARSER;
                    if (parser == null) {
                        synchronized (value.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.DefaultInstanceBasedParser<value>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return memoizedIsInitialized;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    memoizedIsInitialized = (byte) (arg0 == null ? 0 : 1);
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final value DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new value();
            GeneratedMessageLite.registerDefaultInstance(
                    value.class, DEFAULT_INSTANCE);
        }

        private static volatile Parser<value> PARSER;

        public static final class Builder extends
                GeneratedMessageLite.ExtendableBuilder<
                        value, Builder> implements
                valueOrBuilder {
            // Construct using value.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public boolean hasStringValue() {
                return instance.hasStringValue();
            }

            @Override
            public String getStringValue() {
                return instance.getStringValue();
            }

            @Override
            public ByteString
            getStringValueBytes() {
                return instance.getStringValueBytes();
            }

            public Builder setStringValue(
                    String value) {
                copyOnWrite();
                instance.setStringValue(value);
                return this;
            }

            public Builder clearStringValue() {
                copyOnWrite();
                instance.clearStringValue();
                return this;
            }

            public Builder setStringValueBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setStringValueBytes(value);
                return this;
            }

            @Override
            public boolean hasFloatValue() {
                return instance.hasFloatValue();
            }

            @Override
            public float getFloatValue() {
                return instance.getFloatValue();
            }

            public Builder setFloatValue(float value) {
                copyOnWrite();
                instance.setFloatValue(value);
                return this;
            }

            public Builder clearFloatValue() {
                copyOnWrite();
                instance.clearFloatValue();
                return this;
            }

            @Override
            public boolean hasDoubleValue() {
                return instance.hasDoubleValue();
            }

            @Override
            public double getDoubleValue() {
                return instance.getDoubleValue();
            }

            public Builder setDoubleValue(double value) {
                copyOnWrite();
                instance.setDoubleValue(value);
                return this;
            }

            public Builder clearDoubleValue() {
                copyOnWrite();
                instance.clearDoubleValue();
                return this;
            }

            @Override
            public boolean hasIntValue() {
                return instance.hasIntValue();
            }

            @Override
            public long getIntValue() {
                return instance.getIntValue();
            }

            public Builder setIntValue(long value) {
                copyOnWrite();
                instance.setIntValue(value);
                return this;
            }

            public Builder clearIntValue() {
                copyOnWrite();
                instance.clearIntValue();
                return this;
            }

            @Override
            public boolean hasUintValue() {
                return instance.hasUintValue();
            }

            @Override
            public long getUintValue() {
                return instance.getUintValue();
            }

            public Builder setUintValue(long value) {
                copyOnWrite();
                instance.setUintValue(value);
                return this;
            }

            public Builder clearUintValue() {
                copyOnWrite();
                instance.clearUintValue();
                return this;
            }

            @Override
            public boolean hasSintValue() {
                return instance.hasSintValue();
            }

            @Override
            public long getSintValue() {
                return instance.getSintValue();
            }

            public Builder setSintValue(long value) {
                copyOnWrite();
                instance.setSintValue(value);
                return this;
            }

            public Builder clearSintValue() {
                copyOnWrite();
                instance.clearSintValue();
                return this;
            }

            @Override
            public boolean hasBoolValue() {
                return instance.hasBoolValue();
            }

            @Override
            public boolean getBoolValue() {
                return instance.getBoolValue();
            }

            public Builder setBoolValue(boolean value) {
                copyOnWrite();
                instance.setBoolValue(value);
                return this;
            }

            public Builder clearBoolValue() {
                copyOnWrite();
                instance.clearBoolValue();
                return this;
            }
        }
    }

    public interface featureOrBuilder extends
            MessageLiteOrBuilder {

        boolean hasId();

        long getId();

        java.util.List<Integer> getTagsList();

        int getTagsCount();

        int getTags(int index);

        boolean hasType();

        geom_type getType();

        java.util.List<Integer> getGeometryList();

        int getGeometryCount();

        int getGeometry(int index);

        java.util.List<Integer> getTriangulationList();

        int getTriangulationCount();

        int getTriangulation(int index);

        boolean hasVertexCount();

        int getVertexCount();
    }

    public static final class feature extends
            GeneratedMessageLite<
                    feature, feature.Builder> implements
            featureOrBuilder {
        private feature() {
            tags_ = emptyIntList();
            type_ = 0;
            geometry_ = emptyIntList();
            triangulation_ = emptyIntList();
        }

        private int bitField0_;
        public static final int ID_FIELD_NUMBER = 1;
        private long id_;

        public boolean hasId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public long getId() {
            return id_;
        }

        private void setId(long value) {
            bitField0_ |= 0x00000001;
            id_ = value;
        }

        private void clearId() {
            bitField0_ = (bitField0_ & ~0x00000001);
            id_ = 0L;
        }

        public static final int TAGS_FIELD_NUMBER = 2;
        private Internal.IntList tags_;

        public java.util.List<Integer>
        getTagsList() {
            return tags_;
        }

        public int getTagsCount() {
            return tags_.size();
        }

        public int getTags(int index) {
            return tags_.getInt(index);
        }

        private int tagsMemoizedSerializedSize = -1;

        private void ensureTagsIsMutable() {
            Internal.IntList tmp = tags_;
            if (!tmp.isModifiable()) {
                tags_ =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setTags(
                int index, int value) {
            ensureTagsIsMutable();
            tags_.setInt(index, value);
        }

        private void addTags(int value) {
            ensureTagsIsMutable();
            tags_.addInt(value);
        }

        private void addAllTags(
                Iterable<? extends Integer> values) {
            ensureTagsIsMutable();
            AbstractMessageLite.addAll(
                    values, tags_);
        }

        private void clearTags() {
            tags_ = emptyIntList();
        }

        public static final int TYPE_FIELD_NUMBER = 3;
        private int type_;

        public boolean hasType() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public geom_type getType() {
            geom_type result = geom_type.forNumber(type_);
            return result == null ? geom_type.Unknown : result;
        }

        private void setType(geom_type value) {
            type_ = value.getNumber();
            bitField0_ |= 0x00000002;
        }

        private void clearType() {
            bitField0_ = (bitField0_ & ~0x00000002);
            type_ = 0;
        }

        public static final int GEOMETRY_FIELD_NUMBER = 4;
        private Internal.IntList geometry_;

        public java.util.List<Integer>
        getGeometryList() {
            return geometry_;
        }

        public int getGeometryCount() {
            return geometry_.size();
        }

        public int getGeometry(int index) {
            return geometry_.getInt(index);
        }

        private int geometryMemoizedSerializedSize = -1;

        private void ensureGeometryIsMutable() {
            Internal.IntList tmp = geometry_;
            if (!tmp.isModifiable()) {
                geometry_ =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setGeometry(
                int index, int value) {
            ensureGeometryIsMutable();
            geometry_.setInt(index, value);
        }

        private void addGeometry(int value) {
            ensureGeometryIsMutable();
            geometry_.addInt(value);
        }

        private void addAllGeometry(
                Iterable<? extends Integer> values) {
            ensureGeometryIsMutable();
            AbstractMessageLite.addAll(
                    values, geometry_);
        }

        private void clearGeometry() {
            geometry_ = emptyIntList();
        }

        public static final int TRIANGULATION_FIELD_NUMBER = 5;
        private Internal.IntList triangulation_;

        public java.util.List<Integer>
        getTriangulationList() {
            return triangulation_;
        }

        public int getTriangulationCount() {
            return triangulation_.size();
        }

        public int getTriangulation(int index) {
            return triangulation_.getInt(index);
        }

        private int triangulationMemoizedSerializedSize = -1;

        private void ensureTriangulationIsMutable() {
            Internal.IntList tmp = triangulation_;
            if (!tmp.isModifiable()) {
                triangulation_ =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setTriangulation(
                int index, int value) {
            ensureTriangulationIsMutable();
            triangulation_.setInt(index, value);
        }

        private void addTriangulation(int value) {
            ensureTriangulationIsMutable();
            triangulation_.addInt(value);
        }

        private void addAllTriangulation(
                Iterable<? extends Integer> values) {
            ensureTriangulationIsMutable();
            AbstractMessageLite.addAll(
                    values, triangulation_);
        }

        private void clearTriangulation() {
            triangulation_ = emptyIntList();
        }

        public static final int VERTEX_COUNT_FIELD_NUMBER = 6;
        private int vertexCount_;

        public boolean hasVertexCount() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public int getVertexCount() {
            return vertexCount_;
        }

        private void setVertexCount(int value) {
            bitField0_ |= 0x00000004;
            vertexCount_ = value;
        }

        private void clearVertexCount() {
            bitField0_ = (bitField0_ & ~0x00000004);
            vertexCount_ = 0;
        }

        public static feature parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static feature parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static feature parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static feature parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static feature parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static feature parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static feature parseFrom(
                InputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static feature parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static feature parseDelimitedFrom(InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static feature parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static feature parseFrom(
                CodedInputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static feature parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(feature prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static Parser<feature> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static feature getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Override
        protected final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new feature();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    // Field names and encoded schema for the lite runtime.
                    Object[] objects = new Object[]{
                            "bitField0_",
                            "id_",
                            "tags_",
                            "type_",
                            geom_type.internalGetVerifier(),
                            "geometry_",
                            "triangulation_",
                            "vertexCount_",
                    };
                    String info =
                            "\u0001\u0006\0\u0001\u0001\u0006\u0006\0\u0003\0\u0001\u1003\0\u0002+\u0003\u100c\u0001\u0004+\u0005/\u0006\u100b\u0002";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    Parser<feature> parser = PARSER;
                    if (parser == null) {
                        synchronized (feature.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser<feature>(
                                                DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final feature DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new feature();
            GeneratedMessageLite.registerDefaultInstance(
                    feature.class, DEFAULT_INSTANCE);
        }

        private static volatile Parser<feature> PARSER;

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        feature, Builder> implements
                featureOrBuilder {
            // Construct using feature.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            @Override
            public boolean hasId() {
                return instance.hasId();
            }

            @Override
            public long getId() {
                return instance.getId();
            }

            public Builder setId(long value) {
                copyOnWrite();
                instance.setId(value);
                return this;
            }

            public Builder clearId() {
                copyOnWrite();
                instance.clearId();
                return this;
            }

            @Override
            public java.util.List<Integer>
            getTagsList() {
                return java.util.Collections.unmodifiableList(
                        instance.getTagsList());
            }

            @Override
            public int getTagsCount() {
                return instance.getTagsCount();
            }

            @Override
            public int getTags(int index) {
                return instance.getTags(index);
            }

            public Builder setTags(
                    int index, int value) {
                copyOnWrite();
                instance.setTags(index, value);
                return this;
            }

            public Builder addTags(int value) {
                copyOnWrite();
                instance.addTags(value);
                return this;
            }

            public Builder addAllTags(
                    Iterable<? extends Integer> values) {
                copyOnWrite();
                instance.addAllTags(values);
                return this;
            }

            public Builder clearTags() {
                copyOnWrite();
                instance.clearTags();
                return this;
            }

            @Override
            public boolean hasType() {
                return instance.hasType();
            }

            @Override
            public geom_type getType() {
                return instance.getType();
            }

            public Builder setType(geom_type value) {
                copyOnWrite();
                instance.setType(value);
                return this;
            }

            public Builder clearType() {
                copyOnWrite();
                instance.clearType();
                return this;
            }

            @Override
            public java.util.List<Integer>
            getGeometryList() {
                return java.util.Collections.unmodifiableList(
                        instance.getGeometryList());
            }

            @Override
            public int getGeometryCount() {
                return instance.getGeometryCount();
            }

            @Override
            public int getGeometry(int index) {
                return instance.getGeometry(index);
            }

            public Builder setGeometry(
                    int index, int value) {
                copyOnWrite();
                instance.setGeometry(index, value);
                return this;
            }

            public Builder addGeometry(int value) {
                copyOnWrite();
                instance.addGeometry(value);
                return this;
            }

            public Builder addAllGeometry(
                    Iterable<? extends Integer> values) {
                copyOnWrite();
                instance.addAllGeometry(values);
                return this;
            }

            public Builder clearGeometry() {
                copyOnWrite();
                instance.clearGeometry();
                return this;
            }

            @Override
            public java.util.List<Integer>
            getTriangulationList() {
                return java.util.Collections.unmodifiableList(
                        instance.getTriangulationList());
            }

            @Override
            public int getTriangulationCount() {
                return instance.getTriangulationCount();
            }

            @Override
            public int getTriangulation(int index) {
                return instance.getTriangulation(index);
            }

            public Builder setTriangulation(
                    int index, int value) {
                copyOnWrite();
                instance.setTriangulation(index, value);
                return this;
            }

            public Builder addTriangulation(int value) {
                copyOnWrite();
                instance.addTriangulation(value);
                return this;
            }

            public Builder addAllTriangulation(
                    Iterable<? extends Integer> values) {
                copyOnWrite();
                instance.addAllTriangulation(values);
                return this;
            }

            public Builder clearTriangulation() {
                copyOnWrite();
                instance.clearTriangulation();
                return this;
            }

            @Override
            public boolean hasVertexCount() {
                return instance.hasVertexCount();
            }

            @Override
            public int getVertexCount() {
                return instance.getVertexCount();
            }

            public Builder setVertexCount(int value) {
                copyOnWrite();
                instance.setVertexCount(value);
                return this;
            }

            public Builder clearVertexCount() {
                copyOnWrite();
                instance.clearVertexCount();
                return this;
            }
        }
    }

    public enum geom_type
            implements Internal.EnumLite {
        /**
         * <code>Unknown = 0;</code>
         */
        Unknown(0),
        /**
         * <code>Point = 1;</code>
         */
        Point(1),
        /**
         * <code>LineString = 2;</code>
         */
        LineString(2),
        /**
         * <code>Polygon = 3;</code>
         */
        Polygon(3),
        ;

        /**
         * <code>Unknown = 0;</code>
         */
        public static final int Unknown_VALUE = 0;
        /**
         * <code>Point = 1;</code>
         */
        public static final int Point_VALUE = 1;
        /**
         * <code>LineString = 2;</code>
         */
        public static final int LineString_VALUE = 2;
        /**
         * <code>Polygon = 3;</code>
         */
        public static final int Polygon_VALUE = 3;


        @Override
        public final int getNumber() {
            return value;
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static geom_type valueOf(int value) {
            return forNumber(value);
        }

        /**
         * @param value The numeric wire value of the corresponding enum entry.
         * @return The enum associated with the given numeric wire value.
         */
        public static geom_type forNumber(int value) {
            switch (value) {
                case 0:
                    return Unknown;
                case 1:
                    return Point;
                case 2:
                    return LineString;
                case 3:
                    return Polygon;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<geom_type>
        internalGetValueMap() {
            return internalValueMap;
        }

        private static final Internal.EnumLiteMap<
                geom_type> internalValueMap =
                new Internal.EnumLiteMap<geom_type>() {
                    @Override
                    public geom_type findValueByNumber(int number) {
                        return geom_type.forNumber(number);
                    }
                };

        public static Internal.EnumVerifier
        internalGetVerifier() {
            return geom_typeVerifier.INSTANCE;
        }

        private static final class geom_typeVerifier implements
                Internal.EnumVerifier {
            static final Internal.EnumVerifier INSTANCE =
                    new geom_typeVerifier();

            @Override
            public boolean isInRange(int number) {
                return geom_type.forNumber(number) != null;
            }
        }


        private final int value;

        geom_type(int value) {
            this.value = value;
        }
    }

}
